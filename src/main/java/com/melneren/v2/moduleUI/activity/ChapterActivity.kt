package com.melneren.v2.moduleUI.activity

import com.melneren.v2.activity.CardDetailActivity

/** The academic build's chapter screen: the card detail screen with the same extras. */
class ChapterActivity : CardDetailActivity()
