package com.lantarex.foodgod

import androidx.appcompat.app.AppCompatActivity

// skeleton
class AdditiveIndexActivity : AppCompatActivity()
