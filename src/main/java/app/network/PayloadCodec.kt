/*
 * A symmetric XOR codec over chars in which the key bytes repeat by index, so char 5 with a 3-byte
 * key uses key[2].
 */
package app.network

object PayloadCodec {

    /**
     * XORs each char of [msg] with the bytes of [key] in turn; applied twice it gives [msg] back.
     */
    @JvmStatic
    fun encrypt(msg: String, key: ByteArray): String =
        String(CharArray(msg.length) { (msg[it].code xor key[it % key.size].toInt()).toChar() })
}
