package gartetor.com.br.kotlinbaseapp.utils

/**
 * Base of the models a CallbackWrapper receives.
 */
open class BaseResponse
