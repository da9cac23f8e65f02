/*
 * An empty marker class for the action chosen after a load error.
 */
package loaderror

class LoadErrorAction
