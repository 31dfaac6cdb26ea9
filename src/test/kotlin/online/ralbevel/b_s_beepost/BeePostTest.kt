/*
 * Loads the plug-in named by plugin.yml into an in-memory Server and checks it from the outside.
 * Right-clicks and scheduler ticks are the only inputs. The checks read chat messages, log lines,
 * entity metadata, drops, dust particles and the YAML files under the plug-in's messages folder.
 * Before each test a fresh root, an overworld, a nether, alice at the origin and bob at bobsPlace
 * all exist before the plug-in is enabled. The store helpers write letter files directly, so
 * delivery can be tested without sending, and saving can be tested against names already taken.
 */
package online.ralbevel.b_s_beepost

import java.io.File
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.TextDecoration
import org.bukkit.Color
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.Particle
import org.bukkit.Server
import org.bukkit.World
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Entity
import org.bukkit.entity.EntityType
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.BookMeta
import org.bukkit.plugin.java.JavaPlugin
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Runs the plug-in as the stand-in server of stubs/ loads it from plugin.yml. */
class BeePostTest {
    /**
     * JUnit makes a new directory for each test, so the plug-in's data folder, plugins/<name>
     * under it, starts with no messages folder every time.
     */
    @TempDir
    lateinit var root: File
    lateinit var server: Server
    lateinit var world: World
    lateinit var nether: World
    lateinit var alice: Player
    lateinit var bob: Player
    lateinit var plugin: JavaPlugin
    /**
     * A getter, not a stored value: Location.add moves the location it is called on, so one shared
     * instance would be shifted by any caller that adds to it.
     */
    val bobsPlace get() = Location(world, 30.5, 64.0, 30.5)
    val diamonds = ItemStack(Material.DIAMOND, 3)

    @BeforeEach
    fun start() {
        // The Server's init makes it the one Bukkit returns, so it comes first; worlds and both
        // players exist before loadPlugin runs onEnable.
        server = Server(root)
        world = server.createWorld("world", World.Environment.NORMAL)
        nether = server.createWorld("nether", World.Environment.NETHER)
        alice = server.join("alice", Location(world, 0.5, 64.0, 0.5))
        bob = server.join("bob", bobsPlace)
        plugin = server.loadPlugin()
    }

    /**
     * ItemStack and BookMeta compare as data classes over type, amount, title and pages, so two
     * calls with the same title are equal, which the stored-letter and drop checks rely on.
     */
    fun book(title: String, amount: Int = 1) = ItemStack(Material.WRITTEN_BOOK, amount, BookMeta(title, listOf("Hello")))

    /** A bee 3 blocks north of [player], who faces north. */
    fun beeBefore(player: Player) = player.world.spawnEntity(player.location.add(0.0, 0.0, -3.0), EntityType.BEE)

    /**
     * The item goes into the held hotbar slot before the event fires, so handlers see it as
     * itemInMainHand; a stack of amount 0 is kept as an empty AIR stack.
     */
    fun click(player: Player, entity: Entity, held: ItemStack) {
        player.inventory.setItemInMainHand(held)
        server.rightClick(player, entity)
    }

    fun meta(entity: Entity, key: String) = entity.getMetadata(key).firstOrNull()?.value()

    /**
     * listFiles gives null while the folder does not exist, which counts as no letters.
     */
    fun messageFiles() = File(plugin.dataFolder, "messages").listFiles()?.toList() ?: emptyList()

    fun store(book: ItemStack, item: ItemStack) {
        val folder = File(plugin.dataFolder, "messages").apply { mkdirs() }
        YamlConfiguration().apply { set("Book", book); set("Item", item) }.save(File(folder, "1.yml"))
    }

    /** Stores bob's letter under 1.yml and the names of the next 3000 milliseconds, which a letter saved meanwhile meets. */
    fun storeUnderComingNames() {
        // Times run from now to now + 2999, so with 1.yml the folder holds 3001 files, the base
        // count that the saving checks add to.
        store(book("bob"), diamonds)
        val now = System.currentTimeMillis()
        for (time in now until now + 3000) File(plugin.dataFolder, "messages/1.yml").copyTo(File(plugin.dataFolder, "messages/$time.yml"))
    }

    /**
     * Every file, the 3000 copies included, must hold the same book and item; a letter written
     * over a taken name shows up as a count one short.
     */
    fun assertStored(book: ItemStack, item: ItemStack, letters: Int = 1) {
        assertEquals(letters, messageFiles().size)
        for (file in messageFiles()) {
            val stored = YamlConfiguration.loadConfiguration(file)
            assertEquals(book, stored.getItemStack("Book"))
            assertEquals(item, stored.getItemStack("Item"))
        }
    }

    /**
     * Null when no entity carries is_delivery = true and also when more than one does, so callers
     * using !! expect exactly one delivery bee.
     */
    fun deliveryBee() = world.entities.singleOrNull { meta(it, "is_delivery") == true }

    /**
     * Two ways of leaving, going offline through quit and teleporting into the nether; tests run
     * each in turn.
     */
    val leavings = listOf<(Player) -> Unit>({ server.quit(it) }, { it.teleport(Location(nether, 0.5, 64.0, 0.5)) })

    /**
     * Every particle is taken to carry DustOptions data; any other kind would throw
     * ClassCastException. Only distinct colours are kept.
     */
    fun dustColours() = world.particles.map { (it.data as Particle.DustOptions).color }.distinct()

    /**
     * done is checked before each tick, so a condition already true costs no tick; after 1000
     * ticks without it the test fails.
     */
    fun tickUntil(done: () -> Boolean) {
        repeat(1000) { if (done()) return else server.tick() }
        throw AssertionError("not within 1000 ticks")
    }

    // Plug-in lifecycle

    @Test
    fun `loading from plugin yml logs, registers the listener, starts the delivery loop, and disabling logs and keeps the letters`() {
        // The Server's log handler prefixes each record with the plug-in name, and the log must be
        // exactly these four lines in this order, so any extra line logged while enabling fails.
        assertEquals(listOf("The B's BeePost plugin loaded successfully.", "This is B's BeePost for minecraft JDK 21.",
            "Author: ExampleAuthor", "Please check out my other plugins on modrinth.com").map { "[B_s_BeePost] $it" }, server.log)

        // Since bob is online in the overworld, the two ticks that follow also let the delivery
        // loop take this 1.yml.
        store(book("bob"), diamonds)
        alice.teleport(Location(nether, 0.5, 64.0, 0.5))
        val netherBee = beeBefore(alice)
        click(alice, netherBee, book("bob"))
        val refusal = alice.messages.single() as TextComponent
        assertEquals("You can only send messages, from the OVERWORLD", refusal.content())
        assertEquals(NamedTextColor.RED, refusal.color())
        assertTrue(refusal.hasDecoration(TextDecoration.UNDERLINED))
        server.tick(2)
        assertEquals(book("bob"), alice.inventory.itemInMainHand)
        assertFalse(netherBee.hasMetadata("postbee") || netherBee.isPersistent)
        assertTrue(messageFiles().isEmpty()) // taken by the delivery loop

        // The first bee only gets a book and keeps following; the second gets a book and the item,
        // so one letter is sent and one book stays with a bee at disable.
        alice.teleport(Location(world, 0.5, 64.0, 0.5))
        click(alice, beeBefore(alice), book("bob"))
        val sent = beeBefore(alice)
        click(alice, sent, book("bob"))
        click(alice, sent, diamonds)
        storeUnderComingNames()
        server.disablePlugin(plugin)
        assertEquals("[B_s_BeePost] The B's BeePost plugin is unloaded.", server.log.last())
        assertStored(book("bob"), diamonds, 3001 + 2) // with the one in delivery and the one just sent
        // The bee holding only a book drops it at disable instead of saving a letter.
        assertEquals(listOf(book("bob")), world.drops.map { it.item })
        assertTrue(world.entities.isEmpty())
    }

    // Sending

    @Test
    fun `a book then an item sends the letter, stored in messages`() {
        server.quit(bob) // so the delivery loop leaves the stored file
        val bee = beeBefore(alice)
        // Slot 4 rather than the default 0 checks that the book is taken from the held slot and
        // that the held slot does not change.
        alice.inventory.heldItemSlot = 4
        click(alice, bee, book("bob"))
        server.tick(2)
        assertEquals(4, alice.inventory.heldItemSlot)
        assertEquals(Material.AIR, alice.inventory.itemInMainHand.type)

        click(alice, bee, diamonds)
        assertEquals(Material.AIR, alice.inventory.itemInMainHand.type)
        // The letter may be written on a later tick than the click, so the test ticks until the
        // file appears.
        tickUntil { messageFiles().isNotEmpty() }
        assertStored(book("bob"), diamonds)
        assertTrue(bee.isDead)
    }

    @Test
    fun `the post bee follows the sender, shows whether the receiver is online, is let go 20 blocks away, and drops the book if the sender leaves`() {
        val bee = beeBefore(alice)
        click(alice, bee, book("bob"))
        assertEquals(true, meta(bee, "postbee"))
        assertEquals(book("bob"), meta(bee, "postbook"))
        assertTrue(bee.isPersistent && bee.isInvulnerable)

        server.tick()
        // The bee starts 3 blocks north of alice and the target is 2 north, a distance of 1, under
        // the pathfinder's 4-block step, so one tick lands it exactly there.
        assertEquals(0.0, bee.location.distance(alice.location.add(0.0, 0.0, -2.0)), 1e-9)
        assertEquals(listOf(Color.GREEN), dustColours())
        server.quit(bob)
        // Clearing leaves only what the five ticks after bob quits show: gray for an offline
        // receiver.
        world.particles.clear()
        server.tick(5)
        assertEquals(listOf(Color.GRAY), dustColours())

        // At x = 25.5 alice is about 25 blocks from the bee near x = 0.5, beyond 20: it loses both
        // flags but stays alive.
        alice.teleport(Location(world, 25.5, 64.0, 0.5))
        server.tick(5)
        assertFalse(bee.isPersistent || bee.isInvulnerable || bee.isDead)

        for (leave in leavings) {
            // join reuses the stored Player, so alice still refers to the same object in every
            // round.
            server.join("alice", Location(world, 0.5, 64.0, 0.5))
            val follower = beeBefore(alice)
            click(alice, follower, book("bob"))
            server.tick(2)
            leave(alice)
            server.tick(5)
            assertTrue(follower.isDead)
            assertEquals(book("bob"), world.drops.single().item)
            world.drops.clear()
        }
    }

    @Test
    fun `a title naming a player who never joined is refused and the book stays in hand`() {
        val bee = beeBefore(alice)
        click(alice, bee, book("carol"))
        server.tick(2)
        assertEquals(listOf("This player never played before, or non existent."), alice.messages)
        assertEquals(book("carol"), alice.inventory.itemInMainHand)
        assertFalse(bee.hasMetadata("postbee") || bee.isPersistent)
    }

    @Test
    fun `the letter is stored at once, in a file of its own, when the sender goes offline or changes world`() {
        server.quit(bob)
        for (leave in leavings) {
            server.join("alice", Location(world, 0.5, 64.0, 0.5))
            val bee = beeBefore(alice)
            click(alice, bee, book("bob"))
            click(alice, bee, diamonds)
            storeUnderComingNames()
            leave(alice)
            // One tick after leaving, the letter must already sit in a new file of its own, making
            // 3002.
            server.tick()
            assertStored(book("bob"), diamonds, 3001 + 1)
            messageFiles().forEach { it.delete() }
        }
    }

    // Delivering

    @Test
    fun `a stored letter is flown down to its receiver, who collects one book and the item`() {
        // Three books are stored, but bob is expected to receive a single one.
        store(book("bob", 3), diamonds)
        server.tick()
        assertTrue(messageFiles().isEmpty())
        val bee = deliveryBee()!!
        // The bee appears in bob's column, block 30, 30, at least 50 blocks above his y of 64.
        assertEquals(listOf(30, 30), listOf(bee.location.blockX, bee.location.blockZ))
        assertTrue(bee.location.y >= bob.location.y + 50)
        assertTrue(bee.isPersistent && bee.isInvulnerable)

        tickUntil { bee.location.distance(bob.location.add(0.0, 0.0, -2.0)) < 1e-9 }
        assertEquals(listOf(Color.ORANGE), dustColours())
        server.rightClick(bob, bee)
        assertEquals(listOf(book("bob"), diamonds), world.drops.map { it.item })
        assertEquals(0.0, world.drops[0].location.distance(bee.location))
        assertFalse(bee.isPersistent || bee.isInvulnerable)
        server.tick(5)
        assertFalse(bee.hasMetadata("is_delivery"))
    }

    @Test
    fun `nobody but the receiver collects, and a book does not turn a delivery bee into a post bee`() {
        store(book("bob"), diamonds)
        server.tick()
        val bee = deliveryBee()!!
        click(alice, bee, book("bob"))
        assertTrue(world.drops.isEmpty())
        assertFalse(bee.hasMetadata("postbee"))
        assertEquals(true, meta(bee, "is_delivery"))
    }

    @Test
    fun `no bee is sent while the receiver is offline, in the nether or under a roof`() {
        // Three 80-tick phases: bob offline, bob in the nether, then bob home with stone at y = 70
        // above the ground top of 63; the file must stay and no bee appear.
        store(book("bob"), diamonds)
        server.quit(bob)
        server.tick(80)
        server.join("bob", Location(nether, 0.5, 64.0, 0.5))
        server.tick(80)
        server.join("bob", bobsPlace)
        world.getBlockAt(30, 70, 30).type = Material.STONE
        server.tick(80)
        assertEquals(1, messageFiles().size)
        assertTrue(world.entities.isEmpty() && nether.entities.isEmpty())
    }

    @Test
    fun `the letter is written back when the receiver logs out, goes 50 blocks away or changes world`() {
        store(book("bob"), diamonds)
        // The third departure goes to x = 90.5, 60 blocks from bob's x of 30.5.
        val departures = leavings + { it.teleport(Location(world, 90.5, 64.0, 30.5)) }
        for (leave in departures) {
            server.join("bob", bobsPlace)
            tickUntil { deliveryBee() != null }
            val bee = deliveryBee()!!
            leave(bob)
            server.tick(5)
            assertTrue(bee.isDead)
            // Still one file after every round: the letter goes back without leaving a copy
            // behind.
            assertStored(book("bob"), diamonds)
        }
    }
}
