package com.pelrerix.misc

import android.content.DialogInterface
import com.pelrerix.callback.DialogCallback
import com.pelrerix.model.BaseObject

/**
 * "Yes" button of Utility.showDialog: hands the item and its identifier to the callback.
 */
class PositiveClickListener(private val callback: DialogCallback, private val selectedObject: BaseObject,
                            private val identifier: Int) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        callback.onPositiveButton(selectedObject, identifier)
    }
}
