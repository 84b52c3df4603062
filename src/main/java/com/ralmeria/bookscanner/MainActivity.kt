/*
 * Starts the app by making BookScannerApp the Compose content of this single activity.
 */
package com.ralmeria.bookscanner

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { BookScannerApp() }
    }
}
