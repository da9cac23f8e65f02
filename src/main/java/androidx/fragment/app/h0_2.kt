package androidx.fragment.app

class h0_2(code: Int) : IllegalStateException()
