/*
 * Gives each NoteColor a localized display name from string resources, so UI text follows the
 * device language instead of the enum's fixed English colorName. The JvmName pins the generated
 * Java class name.
 */
@file:JvmName("NoteColorKt")

package online.dortetor.transcriber.data.entity

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import online.dortetor.transcriber.R

@Composable
fun NoteColor.getLocalizedName(): String {
    // The when has no else branch, so adding a NoteColor constant stops compilation until a
    // matching string is mapped here.
    return when (this) {
        NoteColor.DEFAULT -> stringResource(R.string.color_default)
        NoteColor.RED -> stringResource(R.string.color_red)
        NoteColor.ORANGE -> stringResource(R.string.color_orange)
        NoteColor.YELLOW -> stringResource(R.string.color_yellow)
        NoteColor.GREEN -> stringResource(R.string.color_green)
        NoteColor.BLUE -> stringResource(R.string.color_blue)
        NoteColor.PURPLE -> stringResource(R.string.color_purple)
        NoteColor.PINK -> stringResource(R.string.color_pink)
        NoteColor.TEAL -> stringResource(R.string.color_teal)
        NoteColor.BROWN -> stringResource(R.string.color_brown)
        NoteColor.GRAY -> stringResource(R.string.color_gray)
    }
}
