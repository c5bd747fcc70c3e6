/*
 * Groups app-wide integer codes for screen actions and listing types plus payment API settings,
 * all as companion values.
 */
package gartetor.com.br.kotlinbaseapp.models

class Constants {
    companion object {
        /**
         * Action codes run 0 to 4, each distinct.
         */
        val ACTION_PROFILE = 0
        val ACTION_MY_PRODUCTS = 1
        val ACTION_BUY = 2
        val ACTION_NEW_OFFER = 3
        val ACTION_EDIT = 4

        /**
         * Listing type codes start at 1, not 0.
         */
        val TYPE_TIMELINE = 1
        val TYPE_PURCHASED = 2
        val TYPE_ADVERTISED = 3

        val IUGU_TEST = false
        val IUGU_ID = "YOUR_IUGU_ACCOUNT_ID"
        val IUGU_TOKEN = "YOUR_IUGU_API_TOKEN"
        val IUGU_URL_TOKEN = "https://api.iugu.com/v1/payment_token"
        /**
         * A path segment, not a full URL like its neighbours.
         */
        val IUGU_PAYMENT_METHODS = "payment_methods"
        val IUGU_URL_CLIENT = "https://api.iugu.com/v1/customers"
    }
}
