/*
 * Shows a LayoutEditor as a fullscreen immersive screen and closes when the editor's callback
 * fires. It reports RESULT_OK to the caller only when that callback passes true.
 */
package com.bralato.game

import android.app.Activity
import android.os.Bundle
import android.view.WindowManager

// Отдельный экран раскладки в стиле игры. Успех возвращается через RESULT_OK.
class LayoutEditorActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.decorView.systemUiVisibility =
            android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or
                android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        // The activity finishes in both cases. Without setResult, the caller gets the default
        // cancelled result.
        val editor = LayoutEditor(this, Settings(this)) { saved ->
            if (saved) setResult(RESULT_OK)
            finish()
        }
        setContentView(editor.root)
    }
}
