package com.synevik.library.base

import com.synevik.library.options.HCOptions

/**
 * Like BasePresenter, but created with its view and the chat options instead of a Context.
 */
interface BaseHCPresenter<T> {

    var view: T

    fun create(view: T, options: HCOptions)

    fun destroy()

}
