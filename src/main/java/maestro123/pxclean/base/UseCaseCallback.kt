package maestro123.pxclean.base

/**
 * Told when a use case starts, and of its result or its error. E is the use case's error type.
 */
interface UseCaseCallback<R, E> {
    fun onStart(uc: UseCase, params: UseCase.Params?)
    fun onComplete(uc: UseCase, params: UseCase.Params?, result: R?)
    fun onError(uc: UseCase, params: UseCase.Params?, error: E)
}
