/*
 * Refreshes the open browser after new uploads finish, at most once per emitted transfer list.
 */
package org.zenvono.app

import kotlinx.coroutines.flow.FlowCollector
import org.zenvono.core.TransferDirection
import org.zenvono.core.TransferItem
import org.zenvono.core.TransferState

internal class TransferCollector(
    private val seen: HashSet<ULong>,
    private val model: AppModel,
) : FlowCollector<List<TransferItem>> {
    override suspend fun emit(value: List<TransferItem>) {
        // Refresh the open browser once for each upload seen finishing for the first time
        var addedUpload = false
        for (item in value) {
            // seen.add is true only for an unrecorded id, so each finished upload counts once
            // across emissions.
            if (item.direction ==
                TransferDirection.UPLOAD &&
                item.state is
                TransferState.Done &&
                seen.add(item.id)
            ) {
                addedUpload = true
            }
        }
        // Uploads that finish while no browser is open are recorded but never cause a refresh.
        if (addedUpload && model._browser.value != null) {
            model.refresh()
        }
    }
}
