package online.dortetor.transcriber.ui.backup

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.launch
import online.dortetor.transcriber.R
import online.dortetor.transcriber.backup.BackupRestoreService
import online.dortetor.transcriber.backup.BackupResult
import online.dortetor.transcriber.backup.RestoreResult
import online.dortetor.transcriber.data.database.SimpleVoxaNotesDatabase

/**
 * Backup and restore screen. "Create Backup" writes an encrypted backup to the app's backups
 * folder, "Export File" writes one to a document the user picks. "Restore Local" restores the
 * newest local backup, "Import File" a picked one; both ask first, because a restore replaces all
 * notes, tags and history.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BackupRestoreScreen(onNavigateBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val service = remember {
        BackupRestoreService(context.applicationContext, SimpleVoxaNotesDatabase.getDatabase(context))
    }
    val backupsDir = remember { context.getExternalFilesDir("backups") }
    var latestBackup by remember { mutableStateOf(latestBackupIn(backupsDir)) }
    var isWorking by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var pendingRestore by remember { mutableStateOf<(suspend () -> RestoreResult)?>(null) }
    val singletons = `ComposableSingletons$BackupRestoreScreenKt`

    fun runBackup(block: suspend () -> BackupResult) {
        scope.launch {
            isWorking = true
            message = when (val result = block()) {
                is BackupResult.Success -> "Backup created: ${result.metadata.totalNotes} notes, ${result.metadata.totalTags} tags"
                is BackupResult.Error -> result.message
            }
            latestBackup = latestBackupIn(backupsDir)
            isWorking = false
        }
    }

    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri -> if (uri != null) runBackup { service.createBackupToUri(uri) } }
    val importLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) pendingRestore = { service.restoreFromUri(uri) } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { singletons.lambda_1(currentComposer, 0) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) { singletons.lambda_2(currentComposer, 0) }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Card(modifier = Modifier.fillMaxWidth()) { singletons.lambda_3(this, currentComposer, 0) }

            Text(stringResource(R.string.backup_notes), style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { runBackup { service.createBackup() } },
                    enabled = !isWorking
                ) { singletons.lambda_4(this, currentComposer, 0) }
                OutlinedButton(
                    onClick = { exportLauncher.launch("echotype_backup.echobackup") },
                    enabled = !isWorking
                ) { singletons.lambda_5(this, currentComposer, 0) }
            }

            Text(stringResource(R.string.restore_notes), style = MaterialTheme.typography.titleMedium)
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)
            ) { singletons.lambda_6(this, currentComposer, 0) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { latestBackup?.let { file -> pendingRestore = { service.restoreFromBackup(file) } } },
                    enabled = !isWorking && latestBackup != null
                ) { singletons.lambda_7(this, currentComposer, 0) }
                OutlinedButton(
                    onClick = { importLauncher.launch(arrayOf("*/*")) },
                    enabled = !isWorking
                ) { singletons.lambda_8(this, currentComposer, 0) }
            }

            if (isWorking) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            message?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
        }
    }

    pendingRestore?.let { restore ->
        AlertDialog(
            onDismissRequest = { pendingRestore = null },
            title = { Text(stringResource(R.string.restore_notes)) },
            text = { Text("Warning: This will replace all current notes and data") },
            confirmButton = {
                TextButton(onClick = {
                    pendingRestore = null
                    scope.launch {
                        isWorking = true
                        message = when (val result = restore()) {
                            is RestoreResult.Success -> "Restored ${result.restoredNotes} notes, ${result.restoredTags} tags and ${result.restoredHistory} history entries"
                            is RestoreResult.Error -> result.message
                        }
                        isWorking = false
                    }
                }) { Text(stringResource(R.string.restore)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingRestore = null }) { Text(stringResource(R.string.cancel)) }
            }
        )
    }
}

/** The newest `.echobackup` file in the backups folder, if any. */
private fun latestBackupIn(dir: File?): File? =
    dir?.listFiles { file -> file.extension == "echobackup" }?.maxByOrNull { it.lastModified() }
