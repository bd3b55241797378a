// Stand-in for com.tbruyelle.rxpermissions2.RxPermissions (RxPermissions 0.x, not served here): asks for
// runtime permissions through a headless fragment and emits whether all were granted.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RxPermissions(private val fragment: Fragment) {

    fun request(vararg permissions: String): Observable<Boolean> = Observable.defer {
        val ctx = fragment.requireContext()
        if (permissions.all { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }) {
            Observable.just(true)
        } else {
            val fm = fragment.childFragmentManager
            val f = fm.findFragmentByTag(TAG) as? RxPermissionsFragment
                ?: RxPermissionsFragment().also { fm.beginTransaction().add(it, TAG).commitNow() }
            val subject = PublishSubject.create<Boolean>()
            // One subject per fragment here: a request made before the last is answered replaces
            // it, so the earlier Observable never emits; RxPermissions keeps one per permission.
            f.subject = subject
            @Suppress("DEPRECATION")
            f.requestPermissions(arrayOf(*permissions), 42)
            subject
        }
    }

    class RxPermissionsFragment : Fragment() {
        var subject: PublishSubject<Boolean>? = null

        @Suppress("DEPRECATION")
        override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
            val s = subject ?: return
            subject = null
            s.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
            s.onComplete()
        }
    }

    companion object {
        private const val TAG = "RxPermissions"
    }
}
