/*
 * An empty model that only keeps a reference to its presenter.
 */
package com.draralio.ace.adolescent

import com.draralio.ace.base.BaseModel

class AdolescentIntroductionModel(private val presenter: AdolescentIntroductionPresenter) : BaseModel() {
}
