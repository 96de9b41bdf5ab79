/*
 * Named request codes; Result gives 2, which LoginRequest uses when it starts MainActivity for
 * result.
 */
package shared.core.app.util

enum class RequestCodes(private val code: Int) {
    Result(2);

    fun code() = code
}
