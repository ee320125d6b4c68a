/*
 * Holds mutable lastPassword and style values next to a presenter reference.
 */
package com.draralio.ace.adolescent

import com.draralio.ace.base.BaseModel

class AdolescentSetModel(private val presenter: AdolescentSetPresenter) :BaseModel(){
    var lastPassword = ""
        var style = 0
}
