package com.veldero.reader.ui.action;
