/*
 * Finds a Bluetooth device through unityOTAController, connects to it, reads its firmware and
 * model strings, and decides from a fixed lookup table whether a firmware image bundled in the
 * app's assets should be flashed. Control runs from onCreate through checkPermission, where the
 * controller is created either at once or later in onRequestPermissionsResult, then through
 * onResume into startScan or getConnectedDevice, then startConnect, getInfo after a 3 s delay,
 * checkFirmware and copyAssets. A tap on the upgrade button hands the copied file to
 * upgradeWithLocalfile, and completeView resets the screen at the end. currentName,
 * lastFirmwareName, zipPath and zipUri are shared across these steps. copyAssets must fill zipPath
 * and zipUri before the button is tapped, and completeView clears them again afterwards.
 */
package com.LanmeNex.ZAGGProKeys

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.LanmeNex.ZAGGProKeys.utils.DialogUtil
import com.LanmeNex.ZAGGProKeys.utils.ToastUtil
import com.alibaba.fastjson.JSONObject
import com.lanmenex.unityotasdk.UnityOTAController
import com.lanmenex.unityotasdk.callback.ConnectDeviceCallBack
import com.lanmenex.unityotasdk.callback.DeviceInformationCallBack
import com.lanmenex.unityotasdk.callback.FindDeviceCallBack
import com.lanmenex.unityotasdk.callback.UpgradeCallBack
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class MainActivity : AppCompatActivity() {
    /**
     * Request code passed to startActivityForResult by handleZip when it opens the content picker.
     */
    private val CODE_GALLERY_REQUEST = 160
    /**
     * Holds the most recently built permission dialog, so checkPermission and the dialog buttons
     * can dismiss it before another request is made.
     */
    private var mDialog: AlertDialog? = null
    /**
     * Stays null until every required location and Bluetooth permission is granted. Every use goes
     * through ?., so scanning, connecting and upgrading do nothing before that.
     */
    private var unityOTAController: UnityOTAController? = null
    /**
     * Set by checkFirmware to the table value plus ".bin", for example
     * "F.PAR2860.MessengerFolio-01.12.bin". copyAssets copies only the asset whose file name
     * equals this string exactly.
     */
    private var lastFirmwareName: String? = null
    /**
     * Path of the cached copy of the firmware file, set only after copyAssets has finished copying
     * it. completeView resets it to null.
     */
    private var zipPath: String? = null
    /**
     * File URI of the same cached copy. It is passed together with zipPath to
     * upgradeWithLocalfile.
     */
    private var zipUri: Uri? = null
    /**
     * Collects the device names reported during one scan. startScan replaces it with an empty list
     * each time it runs.
     */
    private var nameList: List<String?>? = null
    /**
     * Index picked in showListDialog's single-choice list. It starts at 0 to match the item that
     * is checked by default.
     */
    private var choice = 0
    /**
     * Name of the device to connect to, taken from the scan results or from the already-connected
     * device. getInfo shows it in deviceNameTV.
     */
    private var currentName: String? = null
    private var isConnect = false
    /**
     * Closed through DialogUtil.closeDialog when a connect attempt fails and after every
     * device-information callback.
     */
    internal var loadingDialog: Dialog? = null
    internal val TAG = "MainActivity"

    /**
     * The screen is switched between panels by changing their visibility: notConnectedRL or
     * connectedRL at the top level, and inside the connected state either checkRL, toUpgradeRL,
     * noUpdateRL or upgradeRL.
     */
    internal var checkRL: RelativeLayout? = null
    internal var connectedRL: RelativeLayout? = null
    internal var notConnectedRL: RelativeLayout? = null
    private var toUpgradeRL: RelativeLayout? = null
    private var upgradeRL: RelativeLayout? = null
    internal var noUpdateRL: RelativeLayout? = null
    internal var deviceNameTV: TextView? = null
    internal var deviceInfoTV: TextView? = null
    internal var circularProgressView: CircularProgressView? = null
    internal var progressTV: TextView? = null
    internal var progressTipTV: TextView? = null
    internal var progressTip1TV: TextView? = null
    private var upgradeTipTV: TextView? = null
    private var checkIV: ImageView? = null
    private var autoFileRL: RelativeLayout? = null
    /**
     * Rebuilt by checkPermissionAllGranted on each call, with one line per checked permission.
     */
    private var toastStr = ""
    /**
     * Hides the soft keyboard for the window that owns view. A null view is ignored.
     */
    fun hideSoftKeyboard(view: View?, activity: Activity) {
        if (view != null) {
            val inputMethodManager = activity
                .getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(
                view.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS
            )
        }
    }

    /**
     * Gates onResume. Scanning starts only after this is set to false, which happens once all
     * permissions are confirmed in onCreate or in onRequestPermissionsResult.
     */
    private var needPermission = true
    /**
     * Binds all views and wires the local-file upgrade button. It shows the not-connected panel
     * and creates the controller only if the permissions are already granted; otherwise the system
     * permission prompt is raised.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        setStatusBar()
        notConnectedRL = findViewById<RelativeLayout>(R.id.rl_not_connect)
        checkIV = findViewById<ImageView>(R.id.iv_check)
        upgradeTipTV = findViewById<TextView>(R.id.tv_to_upgrade_tip)

        connectedRL = findViewById<RelativeLayout>(R.id.rl_connect)
        toUpgradeRL = findViewById<RelativeLayout>(R.id.rl_to_upgrade)
        checkRL = findViewById<RelativeLayout>(R.id.rl_check)
        noUpdateRL = findViewById<RelativeLayout>(R.id.rl_up_to_date)
        upgradeRL = findViewById<RelativeLayout>(R.id.rl_upgrade)
        deviceNameTV = findViewById<TextView>(R.id.tv_device_name)
        deviceInfoTV = findViewById<TextView>(R.id.tv_device_info)
        circularProgressView = findViewById<CircularProgressView>(R.id.cp_progress)
        progressTV = findViewById<TextView>(R.id.tv_progress)
        progressTipTV = findViewById<TextView>(R.id.tv_progress_tip)
        progressTip1TV = findViewById<TextView>(R.id.tv_progress_tip_1)
        autoFileRL = findViewById<RelativeLayout>(R.id.btn_upgrade_with_autofile)

        // This button sits inside toUpgradeRL, which is shown only after checkFirmware returned
        // true and has run copyAssets. zipUri and zipPath therefore point at the copied firmware
        // file unless no asset matched, in which case they are still null.
        autoFileRL?.setOnClickListener{
            // Swaps the "new version" panel for the progress panel before the transfer starts, so
            // the progress ring is visible from the first callback.
            toUpgradeRL?.visibility = View.GONE
            upgradeRL?.visibility = View.VISIBLE
            unityOTAController?.upgradeWithLocalfile(zipUri, zipPath, object : UpgradeCallBack {
                // Mirrors percent into both the ring and the label. For example, percent 42 sets
                // progress to 42 and the text to "42%". currentPart and partsTotal are only
                // logged.
                override fun upgradeProgress(percent: Int, currentPart: Int, partsTotal: Int) {
                    val info = "percent=$percent,currentPart=$currentPart,partsTotal=$partsTotal"
                    Log.e(TAG, "upgradeProgress:" + info)
                    circularProgressView?.progress = percent
                    progressTV?.text = "$percent%"
                }

                // After the success toast, completeView returns the whole screen to the
                // not-connected state and clears the stored device name and file fields.
                override fun upgradeComplete(res: Boolean, information: String) {
                    Log.e(TAG, "upgradeComplete:" + res + "--" + information)
                    progressTipTV?.text = resources.getString(R.string.update_success)
                    progressTip1TV?.text = ""
                    ToastUtil.shortToast(this@MainActivity, "New Firmware upgrade success.")
                    completeView()
                }

                // The toast joins the two failure strings. completeView then resets every panel,
                // the same way as after a success.
                override fun Error(error: String) {
                    Log.e(TAG, "upgradeError:" + error)
                    progressTipTV?.text = resources.getString(R.string.update_fail)
                    progressTip1TV?.text = resources.getString(R.string.update_fail_retry)
                    ToastUtil.shortToast(
                        this@MainActivity,
                        resources.getString(R.string.update_fail) +
                                resources.getString(R.string.update_fail_retry)
                    )
                    completeView()
                }

                override fun testInfo(info: String?) {
                    Log.e(TAG, "testInfo:$info")
                }
            })
        }

        // Start in the not-connected state. getInfo switches panels once device information
        // arrives.
        notConnectedRL?.visibility = View.VISIBLE
        connectedRL?.visibility = View.GONE
        // checkPermission returns true only when every permission is already held. On false it has
        // already fired the system request, and onRequestPermissionsResult creates the controller.
        if (checkPermission()) {
            needPermission = false
            unityOTAController = UnityOTAController.getInstance(application)
        }
        Log.e(TAG, "$TAG:onCreate")
    }



    /**
     * Runs on each return to the foreground once permissions are in place. It starts a fresh scan
     * and, if the controller already reports a connected device for the same name string used as
     * the scan filter, connects to it at once instead of waiting for scan results.
     */
    override fun onResume() {
        super.onResume()
        if (!needPermission) {
            startScan()
            unityOTAController?.getConnectedDevice("ZAGG")?.run {
                currentName = this.name
                startConnect()
            }
        }
    }


    /**
     * Resets nameList and starts a scan filtered by a single name string. In each callback the
     * reported names are appended, duplicates are dropped, and the first name that contains the
     * filter string is connected. Because nameList keeps growing within one scan, a later callback
     * can connect to the same name again.
     */
    fun startScan() {
        nameList = ArrayList<String?>()
        unityOTAController?.findDevice(arrayOf<String>("ZAGG"), object : FindDeviceCallBack {
            override fun callback(names: ArrayList<String>?) {
                (nameList as ArrayList<String?>).addAll(names!!)
                // removeDuplicate keeps the first occurrence in order. For example, ["A", "B",
                // "A"] becomes ["A", "B"], so the earliest reported match is the one picked below.
                nameList = removeDuplicate(nameList as ArrayList<String?>)
                // The loop breaks after the first match, so a single callback triggers at most one
                // startConnect.
                for (name: String? in nameList!!) {
                    if (name!!.contains("ZAGG")) {
                        currentName = name
                        startConnect()
                        break
                    }
                }
            }
        })
    }

    /**
     * Scanning is stopped whenever the activity leaves the screen. onResume starts it again.
     */
    override fun onStop() {
        super.onStop()
        unityOTAController?.stopScan()
    }

    /**
     * Starts the spinner on checkIV and asks the controller to connect to currentName. On success
     * it moves on to getInfo. On failure it closes the loading dialog and leaves the spinner
     * running and the not-connected panel shown.
     */
    fun startConnect() {
        startAnim()
        unityOTAController?.connect(currentName, object : ConnectDeviceCallBack {
            override fun callback(res: Boolean, error: String) {
                Log.e(TAG, "res:" + res + ", info:" + error)
                if (res) {
                    getInfo()
                } else {
                    DialogUtil.closeDialog(loadingDialog)
                }
            }
        })
    }

    /**
     * Queries the device information 3000 ms after being called, through a Handler on the main
     * looper, so the callback's view updates are set up from a main-thread post. A successful
     * reply switches to the connected panel and runs checkFirmware. A failed reply is shown as a
     * toast.
     */
    fun getInfo() {
        Handler(Looper.getMainLooper()).postDelayed({
            unityOTAController?.getDeviceInformation(object : DeviceInformationCallBack {
                override fun callback(res: Boolean, jsonString: String) {
                    Log.e(TAG, "getDeviceInformation res:" + res + ", info:" + jsonString)
                    if (res) {
                        notConnectedRL?.visibility = View.GONE
                        connectedRL?.visibility = View.VISIBLE
                        deviceNameTV?.text = currentName
                        // The reply is parsed as JSON. Its "firmware" value is both displayed and
                        // used as the exact lookup key in checkFirmware, and "model" is only
                        // displayed on the second line.
                        val infoALL: JSONObject = JSONObject.parseObject(jsonString)
                        val firmware = infoALL.getString("firmware")
                        val model = infoALL.getString("model")
                        deviceInfoTV?.text = firmware + "\n" + model
                        // The checking panel is hidden before one of two panels is shown: the
                        // upgrade offer if checkFirmware found a newer file, otherwise the
                        // up-to-date panel.
                        checkRL?.visibility = View.GONE
                        // checkFirmware also has side effects: on a match it sets lastFirmwareName
                        // and the tip text, and it copies the asset before returning.
                        if (checkFirmware(firmware)) {
                            toUpgradeRL?.visibility = View.VISIBLE
                            noUpdateRL?.visibility = View.GONE
                        } else {
                            toUpgradeRL?.visibility = View.GONE
                            noUpdateRL?.visibility = View.VISIBLE
                        }
                    } else {
                        ToastUtil.shortToast(this@MainActivity, jsonString)
                        // Only a failure message containing "BleException" triggers a rescan. Any
                        // other failure just shows the toast and leaves the screen as it is.
                        if (jsonString.contains("BleException")) {
                            startScan()
                        }
                    }
                    // Runs for both success and failure, so the loading dialog never stays open
                    // after the information callback.
                    DialogUtil.closeDialog(loadingDialog)
                }
            })
        }, 3000)
    }

    /**
     * Looks up currentVer as an exact, case-sensitive key. It returns true only when the key
     * exists and maps to something other than the sentinel "Lastest". For example, "OlympianL1
     * v04.05" maps to a file name, so lastFirmwareName becomes that name plus ".bin" and the asset
     * is copied. "OlympianL1 v04.07" maps to "Lastest", and a version missing from the table, such
     * as "OlympianL1 v04.06", also returns false.
     */
    fun checkFirmware(currentVer: String): Boolean {
        var needUpgrade = false

        // The map is rebuilt on every call. Each key is a firmware string as the device reports
        // it, and each value is either the base name of a bundled firmware file or "Lastest".
        val deviceFirmwareToLastestFirmware = hashMapOf(
            "ZAGG Hazelnut v03.01" to "F.PAR2802GNVC.ZAGGBT4029.Hazelnut_v03.04-(ITRBK9L1V3.13)",
            "ZAGG Hazelnut v03.02" to "F.PAR2802GNVC.ZAGGBT4029.Hazelnut_v03.04-(ITRBK9L1V3.13)",
            "ZAGG Hazelnut v03.03" to "F.PAR2802GNVC.ZAGGBT4029.Hazelnut_v03.04-(ITRBK9L1V3.13)",
            "ZAGG Hazelnut v03.04" to "Lastest",
            "MessengerL1 v03.01" to "F.PAR2802GNVC.ZAGGBT4030.MessengerL1_v03.06-(ITMF2K9L1V3.17)",
            "MessengerL1 v03.02" to "F.PAR2802GNVC.ZAGGBT4030.MessengerL1_v03.06-(ITMF2K9L1V3.17)",
            "MessengerL1 v03.03" to "F.PAR2802GNVC.ZAGGBT4030.MessengerL1_v03.06-(ITMF2K9L1V3.17)",
            "MessengerL1 v03.04" to "F.PAR2802GNVC.ZAGGBT4030.MessengerL1_v03.06-(ITMF2K9L1V3.17)",
            "MessengerL1 v03.05" to "F.PAR2802GNVC.ZAGGBT4030.MessengerL1_v03.06-(ITMF2K9L1V3.17)",
            "MessengerL1 v03.06" to "Lastest",
            "MessengerL2 v03.01" to "F.PAR2802GNVC.ZAGGBT4030.MessengerL2_v03.03-(ITMF2K9L2V3.17)",
            "MessengerL2 v03.02" to "F.PAR2802GNVC.ZAGGBT4030.MessengerL2_v03.03-(ITMF2K9L2V3.17)",
            "MessengerL2 v03.03" to "Lastest",
            "MessengerL3 v03.01" to "F.PAR2802GNVC.ZAGGBT4030.MessengerL3_v03.03-(ITMF2K9L3V3.17)",
            "MessengerL3 v03.02" to "F.PAR2802GNVC.ZAGGBT4030.MessengerL3_v03.03-(ITMF2K9L3V3.17)",
            "MessengerL3 v03.03" to "Lastest",
            "OlympianL1 v03.01" to "F.PAR2802GNVC.ZAGGBT4031.OlympianL1_v03.04-(ITPKK9L1V3.10)",
            "OlympianL1 v03.02" to "F.PAR2802GNVC.ZAGGBT4031.OlympianL1_v03.04-(ITPKK9L1V3.10)",
            "OlympianL1 v03.03" to "F.PAR2802GNVC.ZAGGBT4031.OlympianL1_v03.04-(ITPKK9L1V3.10)",
            "OlympianL1 v03.04" to "Lastest",
            "OlympianL2 v03.01" to "F.PAR2802GNVC.ZAGGBT4031.OlympianL2_v03.04-(ITPKK9L2V3.10)",
            "OlympianL2 v03.02" to "F.PAR2802GNVC.ZAGGBT4031.OlympianL2_v03.04-(ITPKK9L2V3.10)",
            "OlympianL2 v03.03" to "F.PAR2802GNVC.ZAGGBT4031.OlympianL2_v03.04-(ITPKK9L2V3.10)",
            "OlympianL2 v03.04" to "Lastest",
            "OlympianL3 v03.01" to "F.PAR2802GNVC.ZAGGBT4031.OlympianL3_v03.03-(ITPKK9L3V3.9)",
            "OlympianL3 v03.02" to "F.PAR2802GNVC.ZAGGBT4031.OlympianL3_v03.03-(ITPKK9L3V3.9)",
            "OlympianL3 v03.03" to "Lastest",
            "MSOMNUS 03.01" to "F.Pix2802GNVC.ZAGGBT4032.SOMNUS-v03.09(ITPKTK9L1V1.3)",
            "MSOMNUS 03.02" to "F.Pix2802GNVC.ZAGGBT4032.SOMNUS-v03.09(ITPKTK9L1V1.3)",
            "MSOMNUS 03.03" to "F.Pix2802GNVC.ZAGGBT4032.SOMNUS-v03.09(ITPKTK9L1V1.3)",
            "SOMNUS 03.04" to "F.Pix2802GNVC.ZAGGBT4032.SOMNUS-v03.09(ITPKTK9L1V1.3)",
            "SOMNUS 03.05" to "F.Pix2802GNVC.ZAGGBT4032.SOMNUS-v03.09(ITPKTK9L1V1.3)",
            "SOMNUS 03.06" to "F.Pix2802GNVC.ZAGGBT4032.SOMNUS-v03.09(ITPKTK9L1V1.3)",
            "SOMNUS 03.07" to "F.Pix2802GNVC.ZAGGBT4032.SOMNUS-v03.09(ITPKTK9L1V1.3)",
            "SOMNUS 03.08" to "F.Pix2802GNVC.ZAGGBT4032.SOMNUS-v03.09(ITPKTK9L1V1.3)",
            "SOMNUS 03.09" to "Lastest",
            "MSOMNUS L2 03.03" to "F.Pix2802GNVC.ZAGGBT4032.SOMNUS_L2-v03.08(ITPKTK9L2V1.3)",
            "SOMNUS L2 03.04" to "F.Pix2802GNVC.ZAGGBT4032.SOMNUS_L2-v03.08(ITPKTK9L2V1.3)",
            "SOMNUS L2 03.05" to "F.Pix2802GNVC.ZAGGBT4032.SOMNUS_L2-v03.08(ITPKTK9L2V1.3)",
            "SOMNUS L2 03.06" to "F.Pix2802GNVC.ZAGGBT4032.SOMNUS_L2-v03.08(ITPKTK9L2V1.3)",
            "SOMNUS L2 03.07" to "F.Pix2802GNVC.ZAGGBT4032.SOMNUS_L2-v03.08(ITPKTK9L2V1.3)",
            "SOMNUS L2 03.08" to "Lastest",
            "Olympian 12.9 L1 v01.0" to "F.PAR2802GNVC.ZAGGCB036.Olympian129L1_v01.04-(ITPKK11L1V3.9)",
            "Olympian129L1 v01.04" to "Lastest",
            "Olympian 12.9 L2 v01.0" to "F.PAR2802GNVC.ZAGGCB036.Olympian129L2_v01.04-(ITPKK11L2V3.9)",
            "Olympian129L2 v01.04" to "Lastest",
            "OlympianL1 v04.01" to "F.PAR2802GNVC.ZAGGCB037.OlympianL1_v04.07-(ITPKK9L1V4.11)",
            "OlympianL1 v04.02" to "F.PAR2802GNVC.ZAGGCB037.OlympianL1_v04.07-(ITPKK9L1V4.11)",
            "OlympianL1 v04.03" to "F.PAR2802GNVC.ZAGGCB037.OlympianL1_v04.07-(ITPKK9L1V4.11)",
            "OlympianL1 v04.04" to "F.PAR2802GNVC.ZAGGCB037.OlympianL1_v04.07-(ITPKK9L1V4.11)",
            "OlympianL1 v04.05" to "F.PAR2802GNVC.ZAGGCB037.OlympianL1_v04.07-(ITPKK9L1V4.11)",
            "OlympianL1 v04.07" to "Lastest",
            "OlympianL2 v04.04" to "F.PAR2802GNVC.ZAGGCB037.OlympianL2_v04.07-(ITPKK9L2V4.11)",
            "OlympianL2 v04.05" to "F.PAR2802GNVC.ZAGGCB037.OlympianL2_v04.07-(ITPKK9L2V4.11)",
            "OlympianL2 v04.07" to "Lastest",
            "ZAGG Hazelnut v04.01" to "F.PAR2802GNVC.ZAGGCB038.Hazelnut_v04.03-(ITRBK9L1V4.14)",
            "ZAGG Hazelnut v04.02" to "F.PAR2802GNVC.ZAGGCB038.Hazelnut_v04.03-(ITRBK9L1V4.14)",
            "ZAGG Hazelnut v04.03" to "Lastest",
            "ZAGG Hazelnut v02.01" to "F.PAR2802.ZAGGBT4029.Hazelnut_v02.03-(ITRBK9L1V2.12)",
            "ZAGG Hazelnut v02.02" to "F.PAR2802.ZAGGBT4029.Hazelnut_v02.03-(ITRBK9L1V2.12)",
            "ZAGG Hazelnut" to "F.PAR2802.ZAGGBT4029.Hazelnut_v02.03-(ITRBK9L1V2.12)",
            "ZAGG Hazelnut v02.03" to "Lastest",
            "MessengerL1 v01.22" to "F.PAR2802.ZAGGBT4030.MessengerL1_v01.23-(ITMF2K9L1V2.16)",
            "ZAGG Messenger" to "F.PAR2802.ZAGGBT4030.MessengerL1_v01.23-(ITMF2K9L1V2.16)",
            "MessengerL1 v01.23" to "Lastest",
            "MessengerL2 v01.22" to "F.PAR2802.ZAGGBT4030.MessengerL2_v01.23-(ITMF2K9L2V2.16)",
            "MessengerL2 v01.23" to "Lastest",
            "MessengerL3 v01.01" to "F.PAR2802.ZAGGBT4030.MessengerL3_v01.03-(ITMF2K9L3V2.16)",
            "MessengerL3 v01.02" to "F.PAR2802.ZAGGBT4030.MessengerL3_v01.03-(ITMF2K9L3V2.16)",
            "MessengerL3 v01.03" to "Lastest",
            "OlympianL1 v01.13" to "F.PAR2802.ZAGGBT4031.OlympianL1_v01.15-(ITPKK9L1V2.8)",
            "OlympianL1 v01.14" to "F.PAR2802.ZAGGBT4031.OlympianL1_v01.15-(ITPKK9L1V2.8)",
            "OlympianL1 v01.15" to "Lastest",
            "OlympianL2 v01.13" to "F.PAR2802.ZAGGBT4031.OlympianL2_v01.15-(ITPKK9L2V2.8)",
            "OlympianL2 v01.14" to "F.PAR2802.ZAGGBT4031.OlympianL2_v01.15-(ITPKK9L2V2.8)",
            "OlympianL2 v01.15" to "Lastest",
            "OlympianL3 v01.04" to "F.PAR2802.ZAGGBT4031.OlympianL3_v01.09-(ITPKK9L3V2.8)",
            "OlympianL3 v01.05" to "F.PAR2802.ZAGGBT4031.OlympianL3_v01.09-(ITPKK9L3V2.8)",
            "OlympianL3 v01.06" to "F.PAR2802.ZAGGBT4031.OlympianL3_v01.09-(ITPKK9L3V2.8)",
            "OlympianL3 v01.07" to "F.PAR2802.ZAGGBT4031.OlympianL3_v01.09-(ITPKK9L3V2.8)",
            "OlympianL3 v01.08" to "F.PAR2802.ZAGGBT4031.OlympianL3_v01.09-(ITPKK9L3V2.8)",
            "OlympianL3 v01.09" to "Lastest",
            "ZAGG MSOMNUS" to "F.Pix2802.ZAGGBT4032.SOMNUS-v01.22(ITPKTK9L1V1.2)",
            "MSOMNUS 01.02" to "F.Pix2802.ZAGGBT4032.SOMNUS-v01.22(ITPKTK9L1V1.2)",
            "MSOMNUS 01.03" to "F.Pix2802.ZAGGBT4032.SOMNUS-v01.22(ITPKTK9L1V1.2)",
            "MSOMNUS 01.04" to "F.Pix2802.ZAGGBT4032.SOMNUS-v01.22(ITPKTK9L1V1.2)",
            "MSOMNUS 01.05" to "F.Pix2802.ZAGGBT4032.SOMNUS-v01.22(ITPKTK9L1V1.2)",
            "MSOMNUS 01.06" to "F.Pix2802.ZAGGBT4032.SOMNUS-v01.22(ITPKTK9L1V1.2)",
            "MSOMNUS 01.07" to "F.Pix2802.ZAGGBT4032.SOMNUS-v01.22(ITPKTK9L1V1.2)",
            "MSOMNUS 01.08" to "F.Pix2802.ZAGGBT4032.SOMNUS-v01.22(ITPKTK9L1V1.2)",
            "MSOMNUS 01.09" to "F.Pix2802.ZAGGBT4032.SOMNUS-v01.22(ITPKTK9L1V1.2)",
            "MSOMNUS 01.10" to "F.Pix2802.ZAGGBT4032.SOMNUS-v01.22(ITPKTK9L1V1.2)",
            "MSOMNUS 01.11" to "F.Pix2802.ZAGGBT4032.SOMNUS-v01.22(ITPKTK9L1V1.2)",
            "MSOMNUS 01.12" to "F.Pix2802.ZAGGBT4032.SOMNUS-v01.22(ITPKTK9L1V1.2)",
            "MSOMNUS 01.13" to "F.Pix2802.ZAGGBT4032.SOMNUS-v01.22(ITPKTK9L1V1.2)",
            "MSOMNUS 01.14" to "F.Pix2802.ZAGGBT4032.SOMNUS-v01.22(ITPKTK9L1V1.2)",
            "MSOMNUS 01.15" to "F.Pix2802.ZAGGBT4032.SOMNUS-v01.22(ITPKTK9L1V1.2)",
            "MSOMNUS 01.16" to "F.Pix2802.ZAGGBT4032.SOMNUS-v01.22(ITPKTK9L1V1.2)",
            "MSOMNUS 01.17" to "F.Pix2802.ZAGGBT4032.SOMNUS-v01.22(ITPKTK9L1V1.2)",
            "MSOMNUS 01.18" to "F.Pix2802.ZAGGBT4032.SOMNUS-v01.22(ITPKTK9L1V1.2)",
            "MSOMNUS 01.19" to "F.Pix2802.ZAGGBT4032.SOMNUS-v01.22(ITPKTK9L1V1.2)",
            "SOMNUS 01.20" to "F.Pix2802.ZAGGBT4032.SOMNUS-v01.22(ITPKTK9L1V1.2)",
            "SOMNUS 01.21" to "F.Pix2802.ZAGGBT4032.SOMNUS-v01.22(ITPKTK9L1V1.2)",
            "SOMNUS 01.22" to "Lastest",
            "MessengerFolio-01.09" to "F.PAR2860.MessengerFolio-01.12",
            "MessengerFolio-01.10" to "F.PAR2860.MessengerFolio-01.12",
            "MessengerFolio-01.11" to "F.PAR2860.MessengerFolio-01.12",
            "MessengerFolio-01.12" to "Lastest",
            "MPDZHD043_9610B-01.24" to "F.PAR2860.MPDZHD043_9610B_01.28",
            "MPDZHD043_9610B-01.25" to "F.PAR2860.MPDZHD043_9610B_01.28",
            "MPDZHD043_9610B-01.26" to "F.PAR2860.MPDZHD043_9610B_01.28",
            "MPDZHD043_9610B-01.28" to "Lastest",
            "Chimera129-01.01" to "F.Pix2802GNVC.HSKJHD012.Chimera129-L1-02.04(ITPKTK11L1V1.2)",
            "Chimera129-01.02" to "F.Pix2802GNVC.HSKJHD012.Chimera129-L1-02.04(ITPKTK11L1V1.2)",
            "Chimera129-01.03" to "F.Pix2802GNVC.HSKJHD012.Chimera129-L1-02.04(ITPKTK11L1V1.2)",
            "Chimera129-01.04" to "F.Pix2802GNVC.HSKJHD012.Chimera129-L1-02.04(ITPKTK11L1V1.2)",
            "Chimera129-01.05" to "F.Pix2802GNVC.HSKJHD012.Chimera129-L1-02.04(ITPKTK11L1V1.2)",
            "Chimera129-01.06" to "F.Pix2802GNVC.HSKJHD012.Chimera129-L1-02.04(ITPKTK11L1V1.2)",
            "Chimera129-L1-02.04" to "Lastest",
            "Chimera129-L2-01.01" to "F.Pix2802GNVC.HSKJHD012.Chimera129-L2-02.04(ITPKTK11L2V1.2)",
            "Chimera129-L2-01.02" to "F.Pix2802GNVC.HSKJHD012.Chimera129-L2-02.04(ITPKTK11L2V1.2)",
            "Chimera129-L2-02.03" to "F.Pix2802GNVC.HSKJHD012.Chimera129-L2-02.04(ITPKTK11L2V1.2)",
            "Chimera129-L2-02.04" to "Lastest",
            "SLSMHD003_V00.09" to "F.2860.SLSMHD003.SLMS.V01.14_2022102401",
            "SLSMHD003_V01.01" to "F.2860.SLSMHD003.SLMS.V01.14_2022102401",
            "SLSMHD003_V01.05" to "F.2860.SLSMHD003.SLMS.V01.14_2022102401",
            "SLSMHD003_V01.06" to "F.2860.SLSMHD003.SLMS.V01.14_2022102401",
            "SLSMHD003_V01.12" to "F.2860.SLSMHD003.SLMS.V01.14_2022102401",
            "SLSMHD003_V01.14" to "Lastest",
            "Olympian 12.9 L1 v02.0" to "Lastest",
            "Olympian 12.9 L2 v02.0" to "Lastest"
        )

        // Both conditions are needed: containsKey rejects versions that are not in the table, and
        // the inequality rejects versions that are already current.
        if (deviceFirmwareToLastestFirmware.containsKey(currentVer) && deviceFirmwareToLastestFirmware[currentVer] != "Lastest") {
            needUpgrade = true
            // Adding ".bin" produces the asset file name that copyAssets compares against.
            lastFirmwareName =  deviceFirmwareToLastestFirmware[currentVer]  +".bin"
            upgradeTipTV?.text = resources.getString(R.string.new_ver)
            // The copy runs synchronously here, on the thread that called checkFirmware, before
            // the upgrade panel is shown.
            copyAssets()
        }


        return needUpgrade
    }

    /**
     * Rotates checkIV about its own centre from 0 to 360000 degrees, that is 1000 turns, over
     * 2,000,000 ms. That gives 0.5 turn per second at a constant speed because of
     * LinearInterpolator. fillAfter keeps the last angle, and the start is offset by 5 ms.
     */
    fun startAnim() {
        val animation = RotateAnimation(0f, 360 * 1000f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f)
        animation.interpolator = LinearInterpolator()
        animation.duration = 1000 * 1000 * 2.toLong()
        // The spin only ends when the view's animation is replaced or cleared.
        animation.repeatCount = Animation.INFINITE
        animation.fillAfter = true
        animation.startOffset = 5
        checkIV?.animation = animation
    }

    /**
     * 检查所需权限是否已经授权，如果没有授权，就调用系统框架提供的方法来获取权限。
     */
    fun checkPermission():Boolean {
        // Dismisses any permission dialog still showing, so a new round of checking does not stack
        // dialogs.
        if (mDialog != null) {
            if (mDialog!!.isShowing) {
                mDialog!!.dismiss()
            }
        }

        // The required set depends on the API level. API 31 (S) and above adds BLUETOOTH_SCAN and
        // BLUETOOTH_CONNECT to fine and coarse location. API 30 (R) needs both location
        // permissions. Older levels ask only for fine location.
        var permissions:Array<String>? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissions = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            )
        }else{
            permissions = arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
            )
        }

        // Request code 1 is what onRequestPermissionsResult checks before handling the result.
        if (checkPermissionAllGranted(permissions)) {
            Log.e(TAG, "所有权限已经授权！")
            return true
        }else{
            // 如果所需权限中有未授权的，就调用系统框架提供的申请方法来获取权限
            ActivityCompat.requestPermissions(this@MainActivity, permissions, 1)
            return false

        }
    }

    /**
     *校验权限
     */
    private fun checkPermissionAllGranted(permissions: Array<String>): Boolean {
        // Cleared first, so the text describes only this call's permissions.
        toastStr = ""
        // The loop does not stop at the first denied permission, so every permission gets a log
        // line and a line in toastStr. The result is true only if none was denied.
        var isAllGranted = true

        // 校验所有权限是否被授予。只有有一个权限没授权，就无法使用，需要提示给用户
        for (i in permissions.indices) {
            if (ContextCompat.checkSelfPermission(this@MainActivity, permissions[i])
                != PackageManager.PERMISSION_GRANTED
            ) {
                // 如果有一个权限没授权就是false
                Log.e(TAG, "权限" + permissions[i] + "没有授权")
                toastStr += "权限" + permissions[i] + "没有授权\n"
                isAllGranted = false
            } else {
                Log.e(TAG, "权限" + permissions[i] + "已授权")
                toastStr += "权限" + permissions[i] + "已授权\n"
            }
        }

        return isAllGranted
    }

    /**
     * 请求数据返回，并做相应的处理
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>,
        grantResults: IntArray
    ) {
        // For each denied permission a dialog is built. If the system still allows a rationale,
        // its button re-requests only that permission. Otherwise the button opens this app's
        // settings page. mDialog is overwritten each time, so it refers to the last dialog shown.
        // Only when nothing was denied is the controller created and scanning allowed.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        var isAllGranted = true
        if (requestCode == 1) {
            for (i in permissions.indices) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false
                    // 获取被拒绝的权限
                    val permission = permissions[i]
                    // 校验权限是否需要向用户给出合理的解释
                    var shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this@MainActivity, permission)
                    // shouldShowRequestPermissionRationale is false once the user has chosen not
                    // to be asked again, and the request dialog would then not appear, so that
                    // branch sends the user to the settings page instead.
                    if (shouldShowRequestPermissionRationale) {
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle(resources.getString(R.string.authorization))
                        builder.setMessage(resources.getString(R.string.need_authorization))
                        builder.setPositiveButton(resources.getString(R.string.to_authorize), object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                if (mDialog != null) {
                                    if (mDialog!!.isShowing) {
                                        mDialog!!.dismiss()
                                    }
                                }
                                // Re-requests with the same code 1, so the answer comes back into
                                // this method and goes through the same loop.
                                ActivityCompat.requestPermissions(
                                    this@MainActivity, arrayOf(permission),
                                    1
                                )
                            }
                        })
                        mDialog = builder.create()
                        mDialog!!.setCanceledOnTouchOutside(false)
                        mDialog!!.show()
                    } else {
                        Log.e(TAG, "i=" + i)
                        val builder = AlertDialog.Builder(this)
                        builder.setTitle(resources.getString(R.string.authorization))
                        builder.setMessage(resources.getString(R.string.need_authorization))
                        builder.setPositiveButton(resources.getString(R.string.to_authorize), object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                if (mDialog != null) {
                                    if (mDialog!!.isShowing) {
                                        mDialog!!.dismiss()
                                    }
                                }
                                // 跳转到应用详情设置页
                                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                // A "package" scheme URI with this app's package name makes
                                // ACTION_APPLICATION_DETAILS_SETTINGS open this app's own details
                                // page.
                                val uri = Uri.fromParts("package", packageName, null)
                                intent.data = uri
                                // Opens the settings page with request code 2.
                                startActivityForResult(intent, 2)
                            }
                        })
                        mDialog = builder.create()
                        mDialog!!.setCanceledOnTouchOutside(false)
                        mDialog!!.show()
                    }
                }
            }
            // This branch is reached only when every result in grantResults was
            // PERMISSION_GRANTED.
            if (isAllGranted) {
                //授权完成后的操作，开始扫描
                unityOTAController = UnityOTAController.getInstance(application)
                needPermission = false
                // Called directly only if the activity is already resumed; otherwise the coming
                // onResume starts scanning now that needPermission is false.
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) onResume()
            }
        }
    }


    /**
     * Raises a request for both storage permissions if either is missing, reusing request code 1.
     * Once both are held, it opens a content picker with CODE_GALLERY_REQUEST: on API 30 and above
     * it is pointed at the external images collection, and below that it accepts any MIME type.
     */
    private fun handleZip() {
        if (ContextCompat.checkSelfPermission(
                this@MainActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(
                this@MainActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this@MainActivity,
                arrayOf<String>(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ), 1
            )
        } else {
            val intent = Intent()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                intent.setAction(Intent.ACTION_GET_CONTENT)
                intent.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            } else {
                intent.setType("*/*")
                intent.setAction(Intent.ACTION_GET_CONTENT)
            }
            startActivityForResult(intent, CODE_GALLERY_REQUEST)
        }
    }

    /**
     * Lets the layout extend under the status bar and keeps the inset stable, then makes the
     * status bar transparent, so the top of activity_main is drawn behind it.
     */
    fun setStatusBar() {
        val decorView = window.decorView
        //Activity全屏显示，但状态栏不会被隐藏覆盖，状态栏依然可见，Activity顶端布局部分会被状态栏遮住。
        val option =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        decorView.systemUiVisibility = option
        //设置状态栏颜色透明.系统栏（状态栏、导航栏）默认情况下会有一层半透明的黑色背景
        window.statusBarColor = Color.TRANSPARENT
    }

    /**
     * Builds a new list in first-seen order by checking contains before each add. This is
     * quadratic in the list size, and a null entry is kept only once like any other value.
     */
    private fun removeDuplicate(list: List<String?>): List<String?> {
        val newList: MutableList<String?> = ArrayList(list.size)
        for (str: String? in list) {
            if (!newList.contains(str)) newList.add(str)
        }
        return newList
    }

    /**
     * Returns the screen to the initial not-connected state: it clears the progress texts, resets
     * the ring to 0 and "0%", and hides every connected sub-panel. It also forgets the device name
     * and firmware file fields, so another upgrade needs a fresh getInfo and checkFirmware to
     * refill zipPath and zipUri.
     */
    fun completeView() {
        progressTipTV?.text = ""
        progressTip1TV?.text = ""
        circularProgressView?.progress = 0
        progressTV?.text = "0%"
        checkRL?.visibility = View.GONE
        noUpdateRL?.visibility = View.GONE
        toUpgradeRL?.visibility = View.GONE
        upgradeRL?.visibility = View.GONE
        notConnectedRL!!.visibility = View.VISIBLE
        connectedRL?.visibility = View.GONE
        currentName = null
        lastFirmwareName = null
        zipPath = null
        zipUri = null
    }

    /**
     * Shows a single-choice list of firmware names and upgrades the chosen one by name through
     * unityOTAController.upgrade. A null or empty array only shows a toast. The dialog is built
     * inside runOnUiThread, so the caller's thread does not matter.
     */
    private fun showListDialog(names: Array<String?>?) {
        if (names == null || names.size == 0) {
            ToastUtil.shortToast(this, "There is no firmware found")
            return
        }
        // Reset before showing, so an earlier pick does not carry over. It matches the item
        // checked by default, index 0.
        choice = 0
        runOnUiThread {
            val listDialog = AlertDialog.Builder(this@MainActivity)
            listDialog.setTitle("Choose fireware to upgrade")
            listDialog.setSingleChoiceItems(names, 0) { dialog, which -> choice = which }
            listDialog.setPositiveButton("upgrade") { dialog, which ->
                if (choice != -1) {
                    Log.e(TAG, "点击了--" + names[choice])
                    unityOTAController?.upgrade(
                        names[choice],
                        object : UpgradeCallBack {
                            override fun upgradeProgress(
                                percent: Int,
                                currentPart: Int,
                                partsTotal: Int
                            ) {
                                val info =
                                    "percent=$percent,currentPart=$currentPart,partsTotal=$partsTotal"
                                Log.e(TAG, "upgradeProgress:" + info)
                                // Same progress mirroring as the local-file path: for example,
                                // percent 75 shows 75 on the ring and "75%".
                                circularProgressView?.progress = percent
                                progressTV?.text = "$percent%"
                            }

                            override fun upgradeComplete(res: Boolean, information: String) {
                                Log.e(TAG, "upgradeComplete:" + res + "--" + information)
                                progressTipTV?.text = "New Firmware upgrade success."
                                progressTip1TV?.text = ""
                                ToastUtil.shortToast(this@MainActivity, "New Firmware upgrade success.")
                                completeView()
                            }

                            // Unlike the success path, failure here does not call completeView.
                            // The progress panel stays visible with the raw error text under the
                            // failure message.
                            override fun Error(error: String) {
                                Log.e(TAG, "upgradeError:" + error)
                                progressTipTV?.text = "New firmware upgrade failed."
                                progressTip1TV?.text = error
                            }

                            override fun testInfo(info: String?) {
                                Log.e(TAG, "testInfo:" + info)
                            }
                        })
                }
            }
            listDialog.show()
        }
    }

    /**
     * Scans the root of the assets folder for a file named exactly lastFirmwareName and copies it
     * into the external cache directory, where the upgrade reads it through zipPath and zipUri. If
     * no asset matches, both fields keep their previous values. Errors while listing or copying
     * are logged and not rethrown.
     */
    fun copyAssets() {
        // Get the list of files in assets
        try {
            val assetManager = getApplicationContext().getAssets()
            val files = assetManager.list("")
            // A null listing means there is nothing to search.
            if (files == null) return
            // Every name other than lastFirmwareName is skipped, so at most one file is copied per
            // call.
            for (filename in files) {
                if (filename != lastFirmwareName) {
                    continue
                }
                var inputStream: InputStream? = null
                var outputStream: OutputStream? = null
                try {
                    // Open the file in assets
                    inputStream = assetManager.open(filename)

                    // Create a file in the external cache directory
                    val outFile =
                        File(getApplicationContext().getExternalCacheDir()!!.getPath(), filename)
                    outputStream = FileOutputStream(outFile)
                    // Copy the file from assets
                    copyFile(inputStream, outputStream)
                    // These fields are assigned only after copyFile returns without throwing, so a
                    // failed copy never points zipPath at a partial file from this attempt.
                    zipPath = outFile.getPath()
                    zipUri = Uri.fromFile(outFile)
                    Log.e(TAG, "zipPathe: $zipPath")
                    Log.e(TAG, "zipUri: $zipUri")
                } catch (e: IOException) {
                    Log.e(TAG, "Failed to copy asset file: " + filename, e)
                } finally {
                    try {
                        inputStream?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                    try {
                        outputStream?.close()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }
            }
        } catch (e: IOException) {
            Log.e(TAG, "Failed to get asset file list.", e)
        }
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, writing only the bytes actually
     * read. For example, a 2500-byte file is written as 1024, 1024 and 452 bytes. Neither stream
     * is closed here; copyAssets closes both.
     */
    @Throws(IOException::class)
    private fun copyFile(`in`: InputStream, out: OutputStream) {
        val buffer = ByteArray(1024)
        var read: Int
        while ((`in`.read(buffer).also { read = it }) != -1) {
            out.write(buffer, 0, read)
        }
    }
}
