/*
 * Holds filter names and icon resources as two parallel arrays, plus SDK settings that each carry
 * one string value.
 */
package com.draralio.ace.buildVideo

import com.draralio.ace.R

class NvsConfig {
    companion object {
        /**
         * Entry i here pairs with entry i of magicIcon; both hold 11 entries, so adding to one
         * requires adding to the other.
         */
        val magicName = arrayOf("正常", "雅典娜","日系","怀旧","罗密欧","曲奇","薄荷", "纯净","淡雅","甜美", "清新")
        val magicIcon = arrayOf(R.mipmap.magic_icon_nomal, R.mipmap.magic_icon_yadianna, R.mipmap.magic_icon_rixi, R.mipmap.magic_icon_huaijiu, R.mipmap.magic_icon_luomiou, R.mipmap.magic_icon_quqi, R.mipmap.magic_icon_bohe, R.mipmap.magic_icon_chunjing, R.mipmap.magic_icon_danya, R.mipmap.magic_icon_tianmei, R.mipmap.magic_icon_qingxing)
    }

    enum class SDKConfig(val value: String) {
        SDK_PATH("assets:/nvs.lic"),
        MAGIC("")
    }

}
