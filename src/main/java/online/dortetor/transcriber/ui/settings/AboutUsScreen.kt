/*
 * Lays out the About screen as a Scaffold with a top bar over a LazyColumn of six items, whose
 * contents are composable lambdas held in ComposableSingletonsAboutUsScreenKt objects. Several
 * item lambdas wrap a full-width Card and give it a separate body lambda. Body lambdas stack a
 * bold title over text or rows built by AboutUsLabeledRow. Text comes from string resources, and
 * version and build type come from BuildConfig. The screen keeps no state and only reports the
 * back tap.
 */
package online.dortetor.transcriber.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import online.dortetor.transcriber.BuildConfig
import online.dortetor.transcriber.R

/**
 * About screen: a list of cards (app header, app information, key features, developer
 * information) and a copyright line, built from the ComposableSingletonsAboutUsScreenKt entries.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutUsScreen(onBackClick: () -> Unit) {
    // The top bar slots are filled by shared lambdas; only the back button's onClick is built
    // here, because it captures onBackClick.
    Scaffold(
        topBar = {
            TopAppBar(
                title = ComposableSingletonsAboutUsScreenKt.lambda_1,
                navigationIcon = { IconButton(onClick = onBackClick, content = ComposableSingletonsAboutUsScreenKt.lambda_2) }
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Items render in call order, so reordering these lines reorders the screen. Each item
            // gets a shared lambda rather than one built here, and none of them is given a key.
            item(content = ComposableSingletonsAboutUsScreenKt.lambda_4)
            item(content = ComposableSingletonsAboutUsScreenKt.lambda_6)
            item(content = ComposableSingletonsAboutUsScreenKt.lambda_8)
            item(content = ComposableSingletonsAboutUsScreenKt.lambda_10)
            item(content = ComposableSingletonsAboutUsScreenKt.lambda_12)
            item(content = ComposableSingletonsAboutUsScreenKt.lambda_13)
        }
    }
}

/**
 * Puts label and value on one line: SpaceBetween pushes the label to the start and the value to
 * the end, with the label muted and the value in medium weight.
 */
@Composable
private fun AboutUsLabeledRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(text = label, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(text = value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
    }
}

/**
 * Each of these objects holds one composable lambda in a val, so the same lambda instance is
 * passed every time the screen recomposes. The lambdas capture no parameters, which is why
 * onBackClick is wired outside them.
 */
internal object ComposableSingletonsAboutUsScreenKt1 {
    // Top bar title.
    val lambda1: @Composable () -> Unit = { Text(stringResource(R.string.about_us)) }
}

internal object ComposableSingletonsAboutUsScreenKt6 {
    // Top bar back icon.
    val lambda1: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.back))
    }
}

internal object ComposableSingletonsAboutUsScreenKt7 {
    // Header card body: logo, app name, subtitle.
    val lambda1: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // A 72dp logo clipped to 16dp rounded corners; it carries a content description, so
            // screen readers announce it.
            Image(
                painter = painterResource(R.drawable.ic_launcher),
                contentDescription = stringResource(R.string.voxanotes_logo),
                modifier = Modifier.size(72.dp).clip(RoundedCornerShape(16.dp))
            )
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            // The subtitle is centred and muted below the bold app name.
            Text(
                stringResource(R.string.app_subtitle),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center
            )
        }
    }
}

internal object ComposableSingletonsAboutUsScreenKt8 {
    /**
     * Item wrapper: a full-width Card whose body is ComposableSingletonsAboutUsScreenKt.lambda_3.
     * The same pattern repeats below with lambda_5, lambda_7 and lambda_11.
     */
    val lambda1: @Composable LazyItemScope.() -> Unit = {
        Card(modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsAboutUsScreenKt.lambda_3)
    }
}

internal object ComposableSingletonsAboutUsScreenKt9 {
    // "About this app" card body.
    val lambda1: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A bold title above the description paragraph; the text has no line limit, so the
            // card grows with the string resource.
            Text(stringResource(R.string.about_this_app), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.app_description), style = MaterialTheme.typography.bodyMedium)
        }
    }
}

internal object ComposableSingletonsAboutUsScreenKt10 {
    val lambda1: @Composable LazyItemScope.() -> Unit = {
        Card(modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsAboutUsScreenKt.lambda_5)
    }
}

internal object ComposableSingletonsAboutUsScreenKt11 {
    // App information card body: version and build type.
    val lambda1: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.app_information), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // The version comes from BuildConfig.VERSION_NAME, fixed at build time, so it is shown
            // as built and not taken from a resource.
            AboutUsLabeledRow(stringResource(R.string.version_label), BuildConfig.VERSION_NAME)
            // DEBUG picks the label: a debug build shows R.string.debug_build, and every other
            // build shows R.string.release_build.
            AboutUsLabeledRow(
                stringResource(R.string.build_type_label),
                stringResource(if (BuildConfig.DEBUG) R.string.debug_build else R.string.release_build)
            )
        }
    }
}

internal object ComposableSingletonsAboutUsScreenKt12 {
    val lambda1: @Composable LazyItemScope.() -> Unit = {
        Card(modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsAboutUsScreenKt.lambda_7)
    }
}

/**
 * The body is taken as is from AboutUsCardContent.content; this object only exposes it under the
 * lambda1 name.
 */
internal object ComposableSingletonsAboutUsScreenKt13 {
    // Key features card body.
    val lambda1: @Composable ColumnScope.() -> Unit = AboutUsCardContent.content
}

/**
 * The item content is exposed as is from AboutUsItemContent.content.
 */
internal object ComposableSingletonsAboutUsScreenKt2 {
    // Key features card.
    val lambda1: @Composable LazyItemScope.() -> Unit = AboutUsItemContent.content
}

internal object ComposableSingletonsAboutUsScreenKt3 {
    // Developer information card body.
    val lambda1: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(stringResource(R.string.developer_information), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // Company and website are plain Text rows read from string resources; the website
            // value is not clickable here.
            AboutUsLabeledRow(stringResource(R.string.company_label), stringResource(R.string.company_name))
            AboutUsLabeledRow(stringResource(R.string.website_label), stringResource(R.string.website_url))
        }
    }
}

internal object ComposableSingletonsAboutUsScreenKt4 {
    val lambda1: @Composable LazyItemScope.() -> Unit = {
        Card(modifier = Modifier.fillMaxWidth(), content = ComposableSingletonsAboutUsScreenKt.lambda_11)
    }
}

/**
 * Unlike the card items, this one is bare text: full width, centred, with 8dp above and below.
 */
internal object ComposableSingletonsAboutUsScreenKt5 {
    // Copyright footer.
    val lambda1: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.copyright_text),
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center
        )
    }
}
