package com.ixvono.device.service
