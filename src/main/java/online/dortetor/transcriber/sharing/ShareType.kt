package online.dortetor.transcriber.sharing

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Types of data that can be shared to apps
 */
@Serializable
enum class ShareType {
    /**
     * These names are stored in saved history; renaming breaks decoding.
     */
    @SerialName("text")
    TEXT,
    
    @SerialName("file")
    FILE,
    
    @SerialName("image")
    IMAGE
}
