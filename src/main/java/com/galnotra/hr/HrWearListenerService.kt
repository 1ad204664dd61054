/*
 * Phone-side listener that dispatches each Wearable message by its path: number text and raw
 * packets go to Pulse, and status text goes to Hub. Messages on any other path are ignored.
 */
package com.galnotra.hr

import com.google.android.gms.wearable.MessageEvent
import com.google.android.gms.wearable.Wearable
import com.google.android.gms.wearable.WearableListenerService

/**
 * Runs on the phone. Receives heart-rate messages from the watch: /hr/bpm (a value),
 * /hr/raw (a raw packet) and /hr/status. Each value shown is sent back to the watch
 * on /hr/show.
 */
class HrWearListenerService : WearableListenerService() {

    override fun onMessageReceived(event: MessageEvent) {
        // This callback echoes Smooth's output, the value shown, to the sending node.
        // A Smooth output that is not an integer string reaches Hub as 0.
        val shown: (Float, String) -> Unit = { v, src ->
            Smooth.offer(v, src) { out, _ ->
                Hub.offer(applicationContext, Src.TICWATCH, out.toIntOrNull() ?: 0)
                // Return the number to the watch.
                Wearable.getMessageClient(applicationContext)
                    .sendMessage(event.sourceNodeId, "/hr/show", out.toByteArray(Charsets.UTF_8))
            }
        }
        when (event.path) {
            "/hr/bpm" -> {
                // A payload such as " 72.5 " parses to 72.5, while non-numeric text ends handling
                // with no effect.
                val v = String(event.data, Charsets.UTF_8).trim().toFloatOrNull() ?: return
                Pulse.onChip(v, shown)
            }
            "/hr/raw" -> {
                Pulse.onRaw(applicationContext, event.data, shown)
            }
            "/hr/status" -> {
                Hub.onWatchStatus(applicationContext, String(event.data, Charsets.UTF_8))
            }
        }
    }

    companion object {
        const val HR_WORKER = "https://hr-worker.example"
    }
}
