package online.ralbevel.b_s_beepost

import java.io.File
import java.io.IOException
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.TextDecoration
import org.bukkit.Bukkit
import org.bukkit.Color
import org.bukkit.Material
import org.bukkit.OfflinePlayer
import org.bukkit.Particle
import org.bukkit.Particle.DustOptions
import org.bukkit.World
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Bee
import org.bukkit.entity.EntityType
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerInteractEntityEvent
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.BookMeta
import org.bukkit.metadata.FixedMetadataValue

/**
 * Handles right-clicks on overworld bees in three cases: a receiver taking a delivery, a sender
 * handing over a written book, and a sender handing over the attached item.
 */
class PlayerInteractL : Listener {

    @EventHandler
    fun playerInteract(event: PlayerInteractEntityEvent){
        // The click comes once more for the off hand; only the main hand's item is read, so that
        // one is left out.
        if (event.hand != EquipmentSlot.HAND) return
        val player = event.player
        // A copy, so what is stored on the bee does not follow later changes to the hand slot.
        val item = player.inventory.itemInMainHand.clone()
        val entity = event.rightClicked


        if (entity.type == EntityType.BEE && player.world.environment == World.Environment.NORMAL) {

            val message = entity.getMetadata("is_delivery").firstOrNull()
            // Delivery bees are checked first, so clicking one with a book never turns it into a
            // post bee.
            if (message?.value() == true) {
                //Checking if the bee is flying and has a message
                val book = entity.getMetadata("delivery_book").firstOrNull()?.value() as ItemStack
                val item = entity.getMetadata("delivery_item").firstOrNull()?.value() as ItemStack

                //only the receiver named in the book can take the delivery
                val deliveryReceiverName = (book.itemMeta as? BookMeta)?.title ?: return
                // Compared by UUID resolved from the title, so only the named receiver gets the
                // items.
                if (Bukkit.getOfflinePlayer(deliveryReceiverName).uniqueId != player.uniqueId) {
                    return
                }

                // spawn item procedure
                entity.isPersistent = false
                entity.isInvulnerable = false
                // Only a single book is dropped, whatever the stored amount.
                book.amount = 1
                entity.location.world.dropItem(entity.location, book)
                entity.location.world.dropItem(entity.location, item)


                // Set to false rather than removed, so the delivery task sees it on its next run
                // and cancels itself.
                entity.setMetadata("is_delivery", FixedMetadataValue(B_s_BeePost.instance, false))
                return
            } else if (item.type == Material.WRITTEN_BOOK) {
                val receiverName = (item.itemMeta as?BookMeta)?.title!!
                val receiver = Bukkit.getOfflinePlayer(receiverName)
                // Names that never joined are refused and the book stays in hand.
                if (receiver.hasPlayedBefore()) {
                    entity.setMetadata("postbee", FixedMetadataValue(B_s_BeePost.instance, true))
                    entity.setMetadata("postbook", FixedMetadataValue(B_s_BeePost.instance, item))

                    // The held slot moves to 1 or 2, whichever differs from the current one. Two
                    // ticks later it is restored and one book is taken from the hand.
                    val slot = player.inventory.heldItemSlot
                    if (player.inventory.heldItemSlot == 1) {
                        player.inventory.heldItemSlot = 2
                    } else {
                        player.inventory.heldItemSlot = 1
                    }

                    Bukkit.getScheduler().scheduleSyncDelayedTask(B_s_BeePost.instance, {
                        player.inventory.heldItemSlot = slot
                        player.inventory.setItemInMainHand(player.inventory.itemInMainHand.subtract(1))
                    }, 2) //set the slot back and take the book after 2 ticks


                    entity.isPersistent = true
                    entity.isInvulnerable = true

                    //start the repeating task that guides the bee
                    beeBehavior(entity as Bee, player, receiver)



                } else {
                    player.sendMessage("This player never played before, or non existent.")
                    return
                }
            } else if (entity.hasMetadata("postbee")) {
                val message = entity.getMetadata("postbee").firstOrNull()
                if (message?.value() == true) {
                    player.inventory.setItemInMainHand(ItemStack.empty())
                    // False makes the guiding task cancel itself on its next run.
                    entity.setMetadata("postbee", FixedMetadataValue(B_s_BeePost.instance, false))
                    entity.setMetadata("postitem", FixedMetadataValue(B_s_BeePost.instance, item))

                    val book = entity.getMetadata("postbook").firstOrNull()?.value()
                    beeAscend(entity as Bee, player, book as ItemStack, item)
                }
            }
        } else if (player.world.environment != World.Environment.NORMAL) {
            player.sendMessage(Component.text("You can only send messages, from the OVERWORLD").color(NamedTextColor.RED).decorate(TextDecoration.UNDERLINED))
        }

    }

    /**
     * Every 20 ticks steers the bee toward a point offset (200, 200, 300) from the sender. Past 50
     * blocks, in another world, or once the sender is offline, the message is saved for the
     * delivery loop.
     */
    private fun beeAscend(bee: Bee,player: Player, book: ItemStack, item: ItemStack){
        var taskId = -2
        taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(B_s_BeePost.instance, {
            bee.flower = null
            bee.cannotEnterHiveTicks = 100
            bee.hive = null
            bee.pathfinder.moveTo(player.location.add(200.0, 200.0, 300.0))


            if (bee.world == player.world && bee.location.distance(player.location) < 10) {
                val colour = DustOptions(Color.BLUE, 2F)
                bee.world.spawnParticle(Particle.DUST, bee.location.add(0.0, 1.0, 0.0), 5, colour)


            }
            if (bee.world != player.world || bee.location.distance(player.location) > 50 || !player.isOnline) {
                saveItemToFile(book,item, bee)
                Bukkit.getScheduler().cancelTask(taskId)

            }
            if(bee.isDead)
                Bukkit.getScheduler().cancelTask(taskId)


        }, 0, 20)

    }

    /**
     * Every 5 ticks keeps the bee 2 blocks in front of the sender while within 20 blocks. Within 5
     * blocks it shows grey particles if the receiver is offline and green if online.
     */
    private fun beeBehavior(bee: Bee,player: Player, receiver: OfflinePlayer){
        var taskId = -1
        taskId = Bukkit.getScheduler().scheduleSyncRepeatingTask(B_s_BeePost.instance,{
            // True while the bee holds the book and no item has been handed over yet.
            val unsent = bee.getMetadata("postbee").firstOrNull()?.value() == true
            if (player.world != bee.world) {
               bee.removeMetadata("postbee", B_s_BeePost.instance)
               bee.removeMetadata("postitem", B_s_BeePost.instance)
               Bukkit.getScheduler().cancelTask(taskId)
            }else if (bee.location.distance(player.location)>50 || !player.isOnline){
                bee.removeMetadata("postbee", B_s_BeePost.instance)
                bee.removeMetadata("postitem", B_s_BeePost.instance)
                Bukkit.getScheduler().cancelTask(taskId)
            }
            // cancelTask does not stop the current run, so these lines still execute after a
            // cancel above. Exceptions here, such as distance across worlds, are swallowed.
            try {
                if (bee.location.distance(player.location) < 20) {
                    bee.flower = null
                    bee.cannotEnterHiveTicks = 100
                    bee.hive = null
                    bee.pathfinder.moveTo(
                        player.location.add(
                            player.facing.modX.toDouble() * 2,
                            0.0,
                            player.facing.modZ.toDouble() * 2
                        )
                    )
                    //checking if receiver is online
                    if (!receiver.isOnline) {

                        if (bee.location.distance(player.location) < 5) {
                            val colour = DustOptions(Color.GRAY, 2F)
                            bee.world.spawnParticle(
                                Particle.DUST,
                                bee.location.add(0.0, 1.0, 0.0),
                                5,
                                colour
                            )

                        }

                    } else if (bee.location.distance(player.location) < 5) {
                        val colour = DustOptions(Color.GREEN, 2F)

                        bee.world.spawnParticle(Particle.DUST, bee.location.add(0.0, 1.0, 0.0), 5, colour)

                    }

                } else {
                    // Beyond 20 blocks the bee is released as an ordinary mob and the guiding
                    // stops.
                    bee.isPersistent = false
                    bee.isInvulnerable = false
                    Bukkit.getScheduler().cancelTask(taskId)

                }
            }catch (e:Exception){
                // ignored
            }
            // Beyond 50 blocks, in another world, or once the sender is offline, the bee is removed
            // and drops the book if it was not sent.
            if (player.world != bee.world || bee.location.distance(player.location) > 50 || !player.isOnline){
                if (unsent) bee.world.dropItem(bee.location, bee.getMetadata("postbook").first().value() as ItemStack)
                bee.remove()
                Bukkit.getScheduler().cancelTask(taskId)

            }


            if (!bee.isDead && bee.getMetadata("postbee").firstOrNull()?.value() == true){
                return@scheduleSyncRepeatingTask
            }else {
                Bukkit.getScheduler().cancelTask(taskId)
            }

        },0,5)

    }

    /**
     * Writes to the same messages folder the delivery loop in B_s_BeePost reads from.
     */
    private fun saveItemToFile(book: ItemStack, item: ItemStack, bee:Bee) {
        bee.damage(100.0)
        bee.remove()
        // Create a folder to store message files if it doesn't already exist
        val folder = File(B_s_BeePost.instance.dataFolder, "messages")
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
            e.printStackTrace()

        }
    }
}
