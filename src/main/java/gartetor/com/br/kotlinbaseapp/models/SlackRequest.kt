package gartetor.com.br.kotlinbaseapp.models

/**
 * The body of a Slack incoming-webhook message.
 */
data class SlackRequest(var attachments: ArrayList<Attachment>? = null)
