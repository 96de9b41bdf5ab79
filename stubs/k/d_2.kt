// Stand-in for the update-download library's listener (shrunk names): a() start, a(Throwable) error,
// a(Int) progress in percent, onFinish() done.
package k

interface d_2 {
    fun a()
    fun a(throwable: Throwable)
    fun a(i: Int)
    fun onFinish()
}
