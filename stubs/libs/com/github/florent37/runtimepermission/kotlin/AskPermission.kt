// Stand-in for the runtime permission helper (com.github.florent37.runtimepermission.kotlin),
// which no registry here serves: a small stand-in written for this project, with only the
// members the app calls. It asks the system through the activity's result registry.
package com.github.florent37.runtimepermission.kotlin

import android.content.pm.PackageManager
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/** The permissions granted and refused by one ask. */
class PermissionResult(val accepted: List<String>, val denied: List<String>)

/** One ask; its declined block runs when any permission is refused. */
class PermissionRequest internal constructor() {
    private var declinedBlock: ((PermissionResult) -> Unit)? = null
    private var pendingDecline: PermissionResult? = null

    fun onDeclined(block: (PermissionResult) -> Unit): PermissionRequest {
        declinedBlock = block
        pendingDecline?.let {
            pendingDecline = null
            block(it)
        }
        return this
    }

    internal fun decline(result: PermissionResult) {
        val block = declinedBlock
        if (block != null) block(result) else pendingDecline = result
    }
}

private var askCount = 0

/**
 * Runs [acceptedblock] when all [permissions] are granted, asking the system for the missing
 * ones first; when any is refused, the block given to onDeclined runs instead.
 */
fun ComponentActivity.askPermission(vararg permissions: String, acceptedblock: (PermissionResult) -> Unit): PermissionRequest {
    val request = PermissionRequest()
    val missing = permissions.filter {
        ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
    }
    if (missing.isEmpty()) {
        acceptedblock(PermissionResult(permissions.toList(), emptyList()))
        return request
    }
    lateinit var launcher: ActivityResultLauncher<Array<String>>
    launcher = activityResultRegistry.register(
        "askPermission#" + askCount++,
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        launcher.unregister()
        val denied = missing.filter { grants[it] != true }
        val result = PermissionResult(permissions.filter { it !in denied }, denied)
        if (denied.isEmpty()) acceptedblock(result) else request.decline(result)
    }
    launcher.launch(missing.toTypedArray())
    return request
}
