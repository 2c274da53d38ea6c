/*
 * Drives the app under Robolectric as a host would. It sets up MainActivity and starts
 * RelayService through a real start command. It then delivers broadcasts parsed from a system
 * property, calling settle after each one, and binds every conversation row to print it. Finally
 * it idles the main looper in a loop, so the relay keeps serving for the requested time, and then
 * destroys the service and the activity.
 */
package org.priroto.messages

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.priroto.messages.activities.MainActivity
import org.priroto.messages.TestSupport.settle
import org.priroto.messages.services.RelayService
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start command: plays the host's part under Robolectric. It launches MainActivity,
 * starts RelayService, delivers the broadcasts of -Dhost.broadcasts the way `adb shell am
 * broadcast` would (";"-separated, each "ACTION [--es|--ez|--ei|--el|--esa KEY VALUE]..."),
 * prints the rows of the conversation list and keeps the relay up for -Dhost.seconds seconds.
 * Not a test: surefire runs it only when named with -Dtest=HostLauncher.
 */
@RunWith(RobolectricTestRunner::class)
class HostLauncher {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The default 8080 equals DEFAULT_PORT. A value of 0 lets the server pick any free port,
        // which getPort then reports.
        val relayPort = System.getProperty("host.relayPort", "8080").toInt()
        // create followed by startCommand runs onStartCommand with flags 0 and start id 1, which
        // is where the port extra is read.
        val relay = Robolectric.buildService(
            RelayService::class.java,
            Intent(app, RelayService::class.java).putExtra(RelayService.EXTRA_PORT, relayPort)
        ).create().startCommand(0, 1)
        // Printed from the companion getters, so it shows the actual port and token. When the
        // server did not start, they print -1 and null.
        println("Relay: http://127.0.0.1:${RelayService.getPort()}/?token=${RelayService.getToken()}")

        // An empty property means no broadcasts, and blank entries between ';' are skipped.
        System.getProperty("host.broadcasts", "").split(';').map(String::trim).filter(String::isNotEmpty).forEach {
            // setPackage restricts delivery to this app's receivers.
            val intent = parseBroadcast(it).setPackage(app.packageName)
            println("Broadcast: ${intent.action} ${intent.extras?.keySet()?.sorted().orEmpty()}")
            app.sendBroadcast(intent)
            settle()
        }

        // The activity is resumed only after every broadcast has been delivered and settled.
        activity.resume()
        settle()
        // !! fails the run at once when the list view or its adapter is missing.
        val list = activity.get().findViewById<RecyclerView>(R.id.conversations_list)!!
        val adapter = list.adapter!!
        println("Conversation list: ${adapter.itemCount} rows")
        for (position in 0 until adapter.itemCount) {
            // Each position gets a freshly created holder bound by hand, whatever the RecyclerView
            // itself has laid out.
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
            // The cast lets bindViewHolder accept the holder, because the adapter's holder type is
            // not known here.
            @Suppress("UNCHECKED_CAST")
            (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, position)
            val text = { id: Int -> holder.itemView.findViewById<TextView>(id)!!.text }
            println("  ${text(R.id.conversation_address)} | ${text(R.id.conversation_body_short)} | ${text(R.id.conversation_date)}")
        }

        // host.seconds 0 skips the loop; for example, 30 keeps serving for 30000 ms.
        val until = System.currentTimeMillis() + System.getProperty("host.seconds", "0").toLong() * 1000
        while (System.currentTimeMillis() < until) {
            // Idling runs work posted to the main looper in the meantime, and the sleep keeps the
            // loop from spinning.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        // Destroying the service stops the relay server and clears its companion field.
        relay.destroy()
        activity.pause().stop().destroy()
    }

    /**
     * The first word is the action, and the rest is read as triples of flag, key and value. Words
     * short of a full triple are ignored, and values cannot contain spaces. For example, "A --ez k
     * true --esa l x,y" gives a boolean k and the string array [x, y]. --ez is true only for
     * "true" in any case, and a bad number for --ei or --el throws.
     */
    private fun parseBroadcast(spec: String): Intent {
        val words = spec.split(Regex("\\s+"))
        val intent = Intent(words.first())
        var index = 1
        while (index + 2 < words.size) {
            val (flag, key, value) = Triple(words[index], words[index + 1], words[index + 2])
            when (flag) {
                "--es" -> intent.putExtra(key, value)
                "--ez" -> intent.putExtra(key, value.toBoolean())
                "--ei" -> intent.putExtra(key, value.toInt())
                "--el" -> intent.putExtra(key, value.toLong())
                "--esa" -> intent.putExtra(key, value.split(',').toTypedArray())
                else -> error("Unknown flag $flag in: $spec")
            }
            index += 3
        }
        return intent
    }
}
