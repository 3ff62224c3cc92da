package com.v2.subscription.sub_tab

/** The plan screen as the create and result screens open it. */
class SubscriptionActivity : com.v2.activity.SubscriptionActivity()
