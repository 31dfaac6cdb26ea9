// The server's part, on the Paper stand-in of stubs/ (not a server): starts it, loads the plug-in
// through plugin.yml and plays one round of sending and delivering a letter.
// Arguments: sender, receiver, book title, item (defaults: alice bob bob DIAMOND).
package example

import java.io.File
import kotlin.system.exitProcess
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.format.TextDecoration
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.Particle
import org.bukkit.Server
import org.bukkit.World
import org.bukkit.entity.EntityType
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.BookMeta

fun main(args: Array<String>) {
    val (senderName, receiverName, title, itemName) = listOf("alice", "bob", "bob", "DIAMOND").mapIndexed { i, default -> args.getOrElse(i) { default } }
    val root = File("target/example").apply { deleteRecursively() }
    val server = Server(root)
    val world = server.createWorld("world", World.Environment.NORMAL)
    server.createWorld("world_nether", World.Environment.NETHER)
    val sender = server.join(senderName, Location(world, 0.5, 64.0, 0.5))
    val receiver = server.join(receiverName, Location(world, 30.5, 64.0, 30.5))
    val plugin = server.loadPlugin()
    val messages = File(plugin.dataFolder, "messages")

    fun report() {
        server.log.forEach { println("log: $it") }
        for (player in server.players.values) player.messages.forEach { message ->
            val text = (message as? TextComponent)?.let { "${it.content()} (${it.color()}${if (it.hasDecoration(TextDecoration.UNDERLINED)) ", underlined" else ""})" } ?: message
            println("${player.name} was sent: $text")
        }
        println("particles: " + world.particles.map { (it.data as Particle.DustOptions).color }.distinct().joinToString())
        world.drops.forEach { println("dropped at ${it.location}: ${it.item}") }
    }
    fun stop(why: String): Nothing {
        report()
        println("stopped: $why")
        exitProcess(1)
    }
    fun tickUntil(what: String, done: () -> Boolean) {
        repeat(2000) { if (done()) return else server.tick() }
        stop("no $what within 2000 ticks")
    }

    val bee = world.spawnEntity(Location(world, 0.5, 64.0, -3.5), EntityType.BEE)
    sender.inventory.setItemInMainHand(ItemStack(Material.WRITTEN_BOOK, 1, BookMeta(title, listOf("Hello from $senderName!"))))
    server.rightClick(sender, bee)
    server.tick(5)
    if (bee.getMetadata("postbee").firstOrNull()?.value() != true) stop("the bee did not take the book")
    sender.inventory.setItemInMainHand(ItemStack(Material.valueOf(itemName)))
    server.rightClick(sender, bee)
    tickUntil("stored letter") { messages.listFiles()?.isNotEmpty() == true }
    messages.listFiles()!!.forEach { println("stored ${it.name}:\n${it.readText()}") }
    val delivery = { world.entities.firstOrNull { it.getMetadata("is_delivery").firstOrNull()?.value() == true } }
    tickUntil("bee at $receiverName") { delivery()?.location?.distance(receiver.location)?.let { it < 3 } == true }
    server.rightClick(receiver, delivery()!!)
    server.tick()
    server.disablePlugin(plugin)
    report()
}
