/*
 * Wraps a Kotlin lambda as a Play services OnSuccessListener and passes each result through
 * unchanged.
 */
package com.lantarex.foodgod

import com.google.android.gms.tasks.OnSuccessListener

class OnSuccessAdapter(private val function: (t: Any?) -> Unit) : OnSuccessListener<Any?> {
    override fun onSuccess(result: Any?) = function(result)
}
