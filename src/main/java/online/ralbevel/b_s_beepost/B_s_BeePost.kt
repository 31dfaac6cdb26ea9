package online.ralbevel.b_s_beepost

import java.io.File
import java.io.IOException
import kotlin.random.Random
import org.bukkit.Bukkit
import org.bukkit.Color
import org.bukkit.Material
import org.bukkit.Particle
import org.bukkit.Particle.DustOptions
import org.bukkit.World
import org.bukkit.block.Block
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Bee
import org.bukkit.entity.EntityType
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.BookMeta
import org.bukkit.metadata.FixedMetadataValue
import org.bukkit.plugin.java.JavaPlugin

/**
 * Plugin entry point. Every 4 seconds it picks one stored message from the messages folder and
 * sends a bee with it to the player named as the book's title.
 */
class B_s_BeePost : JavaPlugin() {
    override fun onEnable() {
        instance = this
        server.pluginManager.registerEvents(PlayerInteractL(), this)
        logger.info("The B's BeePost plugin loaded successfully.")
        logger.info("This is B's BeePost for minecraft JDK 21.")
        logger.info("Author: ExampleAuthor")
        logger.info("Please check out my other plugins on modrinth.com")

        // The period is 20*4 = 80 ticks, which is 4 seconds at 20 ticks per second. A run that
        // returns early leaves the message file on disk for a later pick.
        Bukkit.getScheduler().scheduleSyncRepeatingTask(instance, {

            val (book, item, file) = getRandomMessage()
            if (book == null || item == null) return@scheduleSyncRepeatingTask
            val bookMeta = book.itemMeta as BookMeta
            // The book title holds the receiver's name. player is null when that player is
            // offline.
            val player = Bukkit.getOfflinePlayer(bookMeta.title!!).player
            //checking for if that player is even online
            if (player != null) {
                //checking if receiver is the overworld enviroment
                if (!player.isOnline || player.world.environment != World.Environment.NORMAL)
                    return@scheduleSyncRepeatingTask
                //checking if the player is indoors, then returns, if the highest block is higher then the player it is a roof
                if (player.location.world.getHighestBlockAt(player.location).y >= (player.location.y+1))
                    return@scheduleSyncRepeatingTask
                //checking if there is an open air block above

                if(findSpawnForBee(player)==null) {
                    return@scheduleSyncRepeatingTask
                }


                // The spawn search runs a second time here. It returns a block at least 50 above
                // the player, so the bee arrives from the sky.
                val bee = player.location.world.spawnEntity(findSpawnForBee(player)!!.location, EntityType.BEE) as Bee

                bee.isPersistent = true
                bee.isInvulnerable = true
                // The file is deleted only once a bee exists. If delivery later fails,
                // saveItemToFile writes the message back under a new name.
                file?.delete()
                // The id is captured by the task lambda. Sync tasks start on a later tick, so it
                // is already assigned when the first run reads it.
                var taskId = -1
                // PlayerInteractL reads these three keys when the receiver right-clicks the bee.
                bee.setMetadata("is_delivery", FixedMetadataValue(this, true))
                bee.setMetadata("delivery_book", FixedMetadataValue(this, book))
                bee.setMetadata("delivery_item", FixedMetadataValue(this, item))

                // Runs every 5 ticks. Flower, hive and hive-entry cooldown are reset each run so
                // the bee keeps following the receiver.
                taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(instance, {
                    bee.flower = null
                    bee.cannotEnterHiveTicks = 100
                    bee.hive = null
                    bee.pathfinder.moveTo(player.location.add(player.facing.modX.toDouble() * 2, 0.0, player.facing.modZ.toDouble() * 2))
                    // Y is zeroed so only horizontal distance counts. Example: a bee at (0, 120,
                    // 0) and a player at (30, 64, 40) are 50 apart.
                    val beeLoc = bee.location.subtract(0.0,bee.location.y, 0.0)
                    val receiverLoc = player.location.subtract(0.0,player.location.y, 0.0)

                    //checking if receiver is still in the bee's world
                    if (player.world != bee.world) {
                        bee.removeMetadata("is_delivery", this)
                        saveItemToFile(book, item, bee)
                        Bukkit.getScheduler().cancelTask(taskId)
                    }else if (beeLoc.distance(receiverLoc)>50 || !player.isOnline){
                        bee.removeMetadata("is_delivery", this)
                        saveItemToFile(book, item, bee)
                        Bukkit.getScheduler().cancelTask(taskId)
                    } else if (bee.location.distance(player.location)< 10){
                        val colour = DustOptions(Color.ORANGE, 2F)
                        bee.world.spawnParticle(Particle.DUST, bee.location.add(0.0, 1.0,0.0), 5, colour)

                    }
                    // The task ends once the bee is dead or is_delivery is no longer true. That
                    // happens when it is removed above or set to false after hand-over.
                    if (!bee.isDead && bee.getMetadata("is_delivery").firstOrNull()?.value() == true) {
                        return@scheduleSyncRepeatingTask
                    }else{
                        bee.removeMetadata("is_delivery", this)
                        Bukkit.getScheduler().cancelTask(taskId)
                    }

                }, 0, 5)

            }

        }, 0, 20*4)
    }

    override fun onDisable() {
        logger.info("The B's BeePost plugin is unloaded.")
        // Plugin shutdown logic: letters that bees still carry live only in their metadata, so they
        // are stored, and a book not yet sent is dropped where its bee is.
        for (bee in server.worlds.flatMap { it.entities }.filterIsInstance<Bee>()) {
            val value = { key: String -> bee.getMetadata(key).firstOrNull()?.value() }
            if (value("is_delivery") == true) {
                saveItemToFile(value("delivery_book") as ItemStack, value("delivery_item") as ItemStack, bee)
            } else if (value("postitem") != null) {
                saveItemToFile(value("postbook") as ItemStack, value("postitem") as ItemStack, bee)
            } else if (value("postbee") == true) {
                bee.world.dropItem(bee.location, value("postbook") as ItemStack)
                bee.remove()
            }
        }
    }


    /**
     * Scans the player's column from 50 blocks above them up to world max height. It returns the
     * first air block at or above the highest block, and null when that range is empty.
     */
    fun findSpawnForBee(player: Player): Block?{
        val world = player.world
        val playerLocation = player.location

        // Check columns from above the player's initial Y position
        for (y in (playerLocation.blockY + 50)..world.maxHeight) {
            // Get current block at (X, y, Z)
            val currentBlock = world.getBlockAt(playerLocation.blockX, y, playerLocation.blockZ)

            // If the block is AIR, check if it's a valid spawn
            if (currentBlock.type == Material.AIR) {
                // Ensure outdoors by verifying no solid block exists above in the same column
                val highestBlock = world.getHighestBlockAt(playerLocation.blockX, playerLocation.blockZ)
                if (highestBlock.y <= y) {
                    return currentBlock
                }
            }
        }
        return null
    }

    /**
     * Picks one .yml file uniformly at random. All three values are null when the folder or files
     * are missing, and Book or Item may be null if the key is absent.
     */
    private fun getRandomMessage(): Triple<ItemStack?, ItemStack?, File?> {
        val directory = File(instance.dataFolder, "messages")

        // Check if the directory exists
        if (!directory.exists() || !directory.isDirectory) {
            return Triple(null, null, null)
        }

        // List all files in the directory
        val files = directory.listFiles { file -> file.extension == "yml" }
            ?: return Triple(null, null,null) // If files are null, handle it gracefully

        // Return nulls if there are no files to choose from
        if (files.isEmpty()) return Triple(null, null,null)


        // Pick a random file
        val randomFile = files[Random.nextInt(files.size)]
        if (randomFile.exists()) {
            // Load the configuration for the selected file
            val config = YamlConfiguration.loadConfiguration(randomFile)

            // Retrieve the saved book and item using the keys "Book" and "Item"
            val book = config.getItemStack("Book")
            val item = config.getItemStack("Item")
            return Triple(book, item, randomFile) // Return the loaded ItemStacks and their file
        } else {
            return Triple(null, null, null) // File does not exist
        }
    }

    /**
     * Kills and removes the bee before writing. The file name is the current time in milliseconds,
     * or the first later one that no file has yet.
     */
    private fun saveItemToFile(book: ItemStack, item: ItemStack, bee:Bee) {
        bee.damage(100.0)
        bee.remove()
        // Create a folder to store message files if it doesn't already exist
        val folder = File(instance.dataFolder, "messages")
        if (!folder.exists()) {
            folder.mkdirs()
        }

        // Create a file using the current time as the filename, moved on while that name is taken
        var time = System.currentTimeMillis()
        while (File(folder, "$time.yml").exists()) time++
        val playerFile = File(folder, "$time.yml")
        val playerConfig = YamlConfiguration()

        // If the file already exists, load its content
        if (playerFile.exists()) {
            playerConfig.load(playerFile)
        }

        // Save the book and item in the config under their keys

        playerConfig.set("Book", book)
        playerConfig.set("Item", item)

        // Save the configuration back to the file
        try {
            playerConfig.save(playerFile)
        } catch (e: IOException) {
            // On a failed write the trace is only printed, and the bee is already gone.
            e.printStackTrace()
        }
    }


    companion object{
        /**
         * Set in onEnable. Reading it earlier throws UninitializedPropertyAccessException.
         */
        lateinit var instance: B_s_BeePost
            private set
    }
}
