package com.ixvono.device.ui.pages.social
