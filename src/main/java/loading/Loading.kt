package loading

import loaderror.LoadErrorAction
import java.io.IOException

interface LoadRequest

object Loader {
    @JvmField
    val ERROR_ACTION = LoadErrorAction()
}

interface LoaderCallback {
    fun onLoadError(loadRequest: LoadRequest?, j2: Long, j3: Long, iOException: IOException?, i10: Int): LoadErrorAction

    fun onLoadCompleted(loadRequest: LoadRequest?, j2: Long, j3: Long)

    fun onLoadCanceled(loadRequest: LoadRequest?, j2: Long, j3: Long, z: Boolean)
}
