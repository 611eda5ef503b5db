/*
 * Represents the outcome of checking a model: either a shared Valid object or an Invalid result
 * that carries its reason.
 */
package online.dortetor.transcriber.data.entity

/**
 * Model validation result
 */
sealed class ModelValidationResult {
    object Valid : ModelValidationResult()
    data class Invalid(val reason: String) : ModelValidationResult()
}
