/*
 * Generic presenter contract: a view of type T, set up by create with a Context, torn down by
 * destroy, plus shared error constants.
 */
package com.synevik.library.base

import android.content.Context

interface BasePresenter<T> {

    var view: T

    fun create(context: Context)

    fun destroy()

    companion object {
        const val DAYS_ERROR = -1
        const val SOMETHING_WRONG = "Something went wrong"
    }

}
