// Stand-in for the commons library's MyTextInputLayout view, written from the layouts and bindings in this repo.
package org.priroto.commons.views

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.textfield.TextInputLayout

class MyTextInputLayout(context: Context, attrs: AttributeSet?) : TextInputLayout(context, attrs)
