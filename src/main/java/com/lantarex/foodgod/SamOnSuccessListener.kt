package com.lantarex.foodgod

import com.google.android.gms.tasks.OnSuccessListener

/** Object lambda adapting a Kotlin function to [OnSuccessListener]. */
class SamOnSuccessListener(
    private val function: (Any?) -> Unit,
) : OnSuccessListener<Any?> {
    /**
     * Passes the task result through unchanged, including null.
     */
    override fun onSuccess(result: Any?) {
        function(result)
    }
}
