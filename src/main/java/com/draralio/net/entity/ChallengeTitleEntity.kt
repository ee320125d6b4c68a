package com.draralio.net.entity

import com.draralio.common.entity.BaseEntity

/**
 * Reply of challenge/title: a challenge's details.
 */
class ChallengeTitleEntity : BaseEntity() {
    var data: ChallengeInfoEntity.Data = ChallengeInfoEntity.Data()
}
