/*
 * Has no fields, so Gson discards anything inside "show_widget_for".
 */
package com.synevik.library.core.repository.models.remote.application

class ShowWidgetFor {
}
