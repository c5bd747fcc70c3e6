/*
 * Declares an empty networking configuration class with no members or behavior.
 */
package gartetor.com.br.kotlinbaseapp.networking

class NetworkConfigs
