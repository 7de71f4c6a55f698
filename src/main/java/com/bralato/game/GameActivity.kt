package com.bralato.game

import android.app.AlertDialog
import android.hardware.display.DisplayManager
import android.hardware.input.InputManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.view.Display
import android.view.InputDevice
import android.view.KeyEvent
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import org.libsdl.app.SDLActivity
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Креплю свои сенсорные кнопки поверх SDLActivity.
 * getLibraries() выбирает библиотеку по варианту игры, getArguments() берёт аргументы из интента или настроек.
 */
class GameActivity : SDLActivity(), InputManager.InputDeviceListener, DisplayManager.DisplayListener {

    private var touch: TouchControlsView? = null
    private lateinit var settings: Settings
    private var inputManager: InputManager? = null

    override fun getLibraries(): Array<String> =
        if (GameVariant.isUniversal && GameVariant.effective(this) == "rus")
            arrayOf("SDL2", "main_rus")
        else
            arrayOf("SDL2", "main")

    override fun getArguments(): Array<String> =
        intent.getStringArrayExtra(EXTRA_ARGS) ?: Settings(this).gameArgs()

    // Чит: одновременное нажатие обоих стиков геймпада (см. dispatchKeyEvent).
    private var thumbL = false
    private var thumbR = false
    private var cheatsOpen = false

    override fun onCreate(savedInstanceState: Bundle?) {
        settings = Settings(this)
        super.onCreate(savedInstanceState)
        // mLayout is used below, so nothing is attached when SDL failed to load its libraries.
        if (mBrokenLibraries || mLayout == null) return

        // не гасим экран во время игры
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Sustained performance: включаем, если выбрано в настройках и устройство это поддерживает.
        if (settings.sustained) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            if (pm.isSustainedPerformanceModeSupported) window.setSustainedPerformanceMode(true)
        }

        val view = TouchControlsView(this, settings, false).apply {
            onGear = { gearMenu() }
        }
        mLayout.addView(
            view,
            RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        touch = view

        // следим, подключился ли настоящий геймпад — тогда наши кнопки прячутся
        val im = getSystemService(INPUT_SERVICE) as InputManager
        // A null handler delivers the callbacks on this thread's looper.
        im.registerInputDeviceListener(this, null)
        inputManager = im
        updateGamepad()
        view.post(poll)

        // выбираем режим экрана под кэп FPS и следим за сменой частоты экрана
        pickDisplayMode()
        val dm = getSystemService(DISPLAY_SERVICE) as DisplayManager
        dm.registerDisplayListener(this, null)
        displayManager = dm
        reportDisplay()
    }

    private var displayManager: DisplayManager? = null

    /** режим с максимальной частотой обновления при нативном разрешении экрана. */
    private fun maxMode(): Display.Mode? {
        val disp = windowManager.defaultDisplay ?: return null
        val native = disp.mode
        val modes = disp.supportedModes.filter {
            it.physicalWidth == native.physicalWidth && it.physicalHeight == native.physicalHeight
        }
        // Every candidate has the native size, so choosing this mode changes only the refresh
        // rate. An empty list gives null.
        return modes.maxByOrNull { it.refreshRate } // только ЕГО ЧАСТОТА, НЕ разрешение!
    }

    private fun pickDisplayMode() {
        val cap = settings.fpsCap
        // A cap of 0 or below means auto.
        if (cap <= 0) {
            // Авто: просим режим с максимальной частотой при нативном разрешении.
            maxMode()?.let { native ->
                window.attributes = window.attributes.apply {
                    preferredDisplayModeId = native.modeId
                    preferredRefreshRate = native.refreshRate
                }
            }
            return
        }
        // Кэп: нативное разрешение + самая низкая частота, кратная кэпу (в 1..4 раза).
        val disp = windowManager.defaultDisplay ?: return
        val native = disp.mode
        // Example with a cap of 30 and modes of 60, 90 and 120 Hz: all three are multiples, and 60
        // wins as the lowest. If no mode matches, the window attributes stay as they were.
        val target = disp.supportedModes
            .filter { it.physicalWidth == native.physicalWidth && it.physicalHeight == native.physicalHeight }
            .filter { displayModeMultiple(cap, it) > 0 }
            .minByOrNull { it.refreshRate }
            ?: return
        window.attributes = window.attributes.apply {
            preferredDisplayModeId = target.modeId
            preferredRefreshRate = target.refreshRate
        }
    }

    /** во сколько раз Гц режима больше таргета FPS (1..4, с допуском 1.5 Гц), 0 если не кратен. */
    private fun displayModeMultiple(fps: Int, m: Display.Mode): Int {
        // Only called with fps > 0. For 59.94 Hz at fps 30, the ratio rounds to 2 and the error is
        // 0.06, so the result is 2. For 90 Hz at fps 60, 1.5 rounds to 2 and the error is 30, so
        // the result is 0.
        val mult = (m.refreshRate / fps).roundToInt()
        return if (mult in 1..4 && abs(m.refreshRate - fps * mult) < 1.5f) mult else 0
    }

    /** подсказка частоты кадров через Surface.setFrameRate (Android 11+). Зовём, когда поверхность уже есть. */
    private fun setSurfaceFrameRate() {
        val fps = settings.fpsCap
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return   // setFrameRate появился в Android 11
        try {
            // Before SDL creates its surface this returns without a hint.
            val surface = mSurface?.holder?.surface ?: return
            if (!surface.isValid) return
            if (fps > 0) {
                // кэп: контент идёт с фиксированной частотой
                surface.setFrameRate(fps.toFloat(), Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE)
            } else {
                // Авто: мягкий хинт максимальной частоты экрана.
                maxMode()?.let { surface.setFrameRate(it.refreshRate, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT) }
            }
        } catch (_: Exception) { /* не критично */ }
    }

    /** сообщаем нативной части реальную частоту экрана и кэп FPS.
     *  displayId 0 = основной экран; зовём при (пере)создании окна и смене режима. */
    private fun reportDisplay() {
        val hz = windowManager.defaultDisplay?.refreshRate ?: return
        // The native call is skipped silently when the library is not loaded.
        try { SnxNative.display(hz, settings.fpsCap) } catch (_: UnsatisfiedLinkError) {}
    }

    /**
     * Only the default display is reported, to match the display read in reportDisplay.
     */
    override fun onDisplayChanged(displayId: Int) { if (displayId == Display.DEFAULT_DISPLAY) reportDisplay() }
    override fun onDisplayAdded(displayId: Int) {}
    override fun onDisplayRemoved(displayId: Int) {}

    override fun onDestroy() {
        inputManager?.unregisterInputDeviceListener(this)
        displayManager?.unregisterDisplayListener(this)
        // A destroy that is not finishing, such as recreation, leaves the process running.
        if (isFinishing) quitNow() // активность закрывается — завершаем процесс целиком
        super.onDestroy()
    }

    /** полное завершение: убиваем процесс */
    private fun quitNow() {
        try { SnxNative.exitNow() } catch (_: UnsatisfiedLinkError) {} // даём нативной части выйти
        // The process is killed even if exitNow threw UnsatisfiedLinkError.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    // при уходе в фон отпускаем все нажатые кнопки
    override fun onPause() { touch?.releaseAll(); super.onPause() }
    /**
     * onCreate already posted poll. Removing it before posting again keeps a single 100 ms chain
     * running.
     */
    override fun onResume() {
        super.onResume()
        // отпускаем кнопки и перезапускаем опрос состояния игры
        touch?.let { it.releaseAll(); it.removeCallbacks(poll); it.post(poll) }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Immersive flags are reapplied on every focus gain, and each dialog reapplies them on
            // dismiss.
            immersive()
            setSurfaceFrameRate() // поверхность уже создана (есть фокус)
            reportDisplay()       // и сообщаем реальный Гц экрана
        }
    }

    private fun immersive() {
        window.decorView.systemUiVisibility = (
            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        )
    }

    private fun gearMenu() {
        // Редактор раскладки — всегда (нужен для настройки кнопок). «Читы» — только если включён тумблер.
        if (!settings.cheats) { openEditor(); return }
        // Held touches are released so they do not stay pressed while the dialog takes input.
        touch?.releaseAll() // отжать всё, что держали, перед диалогом
        AlertDialog.Builder(this)
            .setItems(arrayOf(
                L.t("✎  Редактор раскладки", "✎  Layout editor"),
                L.t("★  Читы…", "★  Cheats…"),
            )) { _, which ->
                if (which == 0) openEditor() else showCheats()
            }
            .setOnDismissListener { immersive() }
            .show()
    }

    /** Окно читов. Открывается из меню шестерёнки или одновременным нажатием обоих стиков
     *  (см. dispatchKeyEvent). Пока окно открыто, повторно не открываем. */
    private fun showCheats() {
        if (cheatsOpen) return
        // Cleared only by the Cheats.show callback, so a second trigger does nothing until the
        // window closes.
        cheatsOpen = true
        touch?.releaseAll()
        Cheats.show(this) { cheatsOpen = false; immersive() }
    }

    // ловим нажатия стиков геймпада (THUMBL=106, THUMBR=107). super всегда вызываем, ничего не глотаем.
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val down = event.action == KeyEvent.ACTION_DOWN
        when (event.keyCode) {
            KeyEvent.KEYCODE_BUTTON_THUMBL -> thumbL = down
            KeyEvent.KEYCODE_BUTTON_THUMBR -> thumbR = down
        }
        // repeatCount == 0 stops a held button's auto-repeat from reopening the window. Clearing
        // both flags means the pair must be pressed again.
        if (down && thumbL && thumbR && settings.cheats && event.repeatCount == 0) {
            thumbL = false; thumbR = false
            showCheats()
        }
        return super.dispatchKeyEvent(event)
    }

    /** полноэкранный редактор раскладки поверх игры; сенсорные кнопки на это время скрыты.
     *  Если раскладка сохранена, при закрытии применяем новую. */
    private var editor: LayoutEditor? = null
    private fun openEditor() {
        // Only one editor at a time. The callback clears this field when it closes.
        if (editor != null) return
        touch?.releaseAll()                 // отжать всё перед переходом
        val ed = LayoutEditor(this, settings) { saved ->
            mLayout.removeView(editor!!.root); editor = null
            // A new layout is loaded only when the editor reports it was saved.
            if (saved) touch?.controls = TouchLayout.load(this)   // сохранено → применить новую раскладку
            touch?.invalidate(); touch?.visibility = View.VISIBLE
        }
        editor = ed
        touch?.visibility = View.GONE       // редактор — фулл-скрин, чтобы пальцы не дёргали кнопки
        // The alpha is 0x99 out of 0xFF, a black overlay about 60% opaque.
        ed.field.setBackgroundColor(0x99000000.toInt())   // тёмная подложка поверх игры
        mLayout.addView(ed.root, RelativeLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /** выход из игры по «Назад» с подтверждением. Открытый редактор раскладки закрывается первым. */
    override fun onBackPressed() {
        // сначала закрываем редактор раскладки (если открыт), а не саму игру
        if (editor != null) { mLayout.removeView(editor!!.root); editor = null
            // This path closes the editor without its callback, so no layout is reloaded.
            touch?.visibility = View.VISIBLE; return }
        touch?.releaseAll() // отжать стики/кнопки перед диалогом
        AlertDialog.Builder(this)
            .setTitle(L.t("Выйти из игры?", "Quit the game?"))
            .setMessage(L.t(
                "Несохранённый прогресс пропадёт. Меню игры — кнопка «Меню».",
                "Unsaved progress will be lost. The game menu is the “Menu” button."))
            .setPositiveButton(L.t("Выйти", "Quit")) { _, _ -> quitNow() }
            .setNegativeButton(L.t("Отмена", "Cancel"), null)
            .setOnDismissListener { immersive() }
            .show()
    }

    /** подключён ли физический (не виртуальный) геймпад или джойстик; если да и это включено
     *  в настройках — прячем сенсорные кнопки */
    private fun updateGamepad() {
        var gamepad = false
        for (id in InputDevice.getDeviceIds()) {
            val dev = InputDevice.getDevice(id) ?: continue
            val s = dev.sources
            // The masked value must equal the whole source constant; partial overlap with other
            // bits is not enough.
            val stick  = s and InputDevice.SOURCE_JOYSTICK == InputDevice.SOURCE_JOYSTICK
            val pad    = s and InputDevice.SOURCE_GAMEPAD  == InputDevice.SOURCE_GAMEPAD
            // Virtual devices never hide the buttons.
            if (!dev.isVirtual && (stick || pad)) gamepad = true
        }
        // A connected pad hides the buttons only when the setting allows it.
        touch?.hiddenByGamepad = gamepad && settings.hideWithGamepad
    }

    /**
     * Any device change rescans every device rather than tracking deviceId.
     */
    override fun onInputDeviceAdded(deviceId: Int) = updateGamepad()
    override fun onInputDeviceRemoved(deviceId: Int) = updateGamepad()
    override fun onInputDeviceChanged(deviceId: Int) = updateGamepad()

    // каждые 100 мс опрашиваем нативное состояние: бит 1 — открыто меню игры, тогда прячем кнопки
    private val poll = object : Runnable {
        override fun run() {
            val v = touch ?: return
            // If the native library is missing, state is 0, so the menu never hides the buttons.
            val state = try { SnxNative.state() } catch (_: UnsatisfiedLinkError) { 0 }
            v.hiddenByMenu = (state and 1) != 0
            // The runnable reschedules itself on the view. The chain stops only when touch is null
            // or the callbacks are removed.
            v.postDelayed(this, 100)
        }
    }

    companion object {
        /**
         * The intent extra key whose string array overrides the stored game arguments.
         */
        const val EXTRA_ARGS = "snx.args"
    }
}
