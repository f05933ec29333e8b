package com.lorvivel.internal;
