package online.dortetor.transcriber.ui.import_
