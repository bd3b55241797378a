/*
 * Collects a written reason and an agreement tick before moving on to AccountPasswordActivity.
 * flag tracks whether the tick mark is shown. The next button forwards the description only while
 * flag is true and shows a toast otherwise.
 */
package com.prinevia.popularscience.module.setting

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.garvabex.data_track.aspect.HTAutoTrackHelper
import com.garvabex.parents.common.util.ToastUtil
import com.prinevia.popularscience.R
import com.prinevia.popularscience.utils.onClick
import kotlinx.android.synthetic.main.activity_thereason.*

class ThereasonActivity : AppCompatActivity() {
 // Starts false, so the first tap on checkLayout shows the tick and the next tap hides it again.
 private  var flag =false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_thereason)
        initOnClick()
    }

    private fun initOnClick() {
        checkLayout.setOnClickListener {
            if(flag){
                thereason_complete.visibility=View.GONE
                flag=false
            }else{
                thereason_complete.visibility=View.VISIBLE
                flag=true
            }
            HTAutoTrackHelper.trackViewOnClick(it)
        }
        //描述
        thereason_desc.addTextChangedListener(object : TextWatcher {
           override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
           }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Reads the field again instead of using s and counts characters with length, so
                // twelve characters show "12/200"; nothing here cuts the text at 200.
                val desc = thereason_desc.text.toString()
                thereason_tv4.text="${desc.length}/200"
           }
       }
        )
        thereason_next.onClick {
            val desc = thereason_desc.text.toString()
            if(flag){
                val intent=Intent(this,AccountPasswordActivity::class.java)
                var bundle = Bundle()
                bundle.putString("desc",desc)
                intent.putExtras(bundle)
                startActivity(intent)
                // Finishing after the start means that going back from AccountPasswordActivity
                // does not return to this screen.
                finish()
            }else{
                ToastUtil.showToast("请您勾选我已了解风险同意协议")
            }
        }
        thereason_back.setOnClickListener {
            finish()
            HTAutoTrackHelper.trackViewOnClick(it)
        }
    }
}
