package androidx.appcompat.widget

interface l1_2 {
    fun get(): Any
}
