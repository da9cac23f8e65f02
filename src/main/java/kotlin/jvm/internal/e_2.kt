package kotlin.jvm.internal

class e_2(val jClass: Class<*>)
