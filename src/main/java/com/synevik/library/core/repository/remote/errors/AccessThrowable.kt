package com.synevik.library.core.repository.remote.errors

/**
 * Returned by generateError when code() is 401 or 403, with the chat-deleted message.
 */
class AccessThrowable : CommonThrowable {
  
  constructor(message: String) : super(message)
}
