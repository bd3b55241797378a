// Stand-in for Fragmentation's me.yokeyword.fragmentation.SupportActivity (not served here):
// the app only uses it as the parent of BaseActivity, so a plain AppCompatActivity.
package me.yokeyword.fragmentation

import androidx.appcompat.app.AppCompatActivity

open class SupportActivity : AppCompatActivity()
