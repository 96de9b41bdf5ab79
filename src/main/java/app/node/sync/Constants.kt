/*
 * Holds one mutable string, exposed as a static Java field and returned by current().
 */
package app.node.sync

object Constants {
    @JvmField
    var value: String = "What@Fuck"

    fun current(): String = value
}
