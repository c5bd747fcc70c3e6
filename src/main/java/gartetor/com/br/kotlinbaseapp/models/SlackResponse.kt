package gartetor.com.br.kotlinbaseapp.models

import gartetor.com.br.kotlinbaseapp.utils.BaseResponse

/**
 * Nothing of the webhook's answer is read.
 */
class SlackResponse : BaseResponse()
