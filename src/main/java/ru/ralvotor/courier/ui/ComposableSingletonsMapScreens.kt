package ru.ralvotor.courier.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable

/**
 * Each field holds a fixed composable that callers read when they render. The fields are var, so
 * reassigning one changes what every later reader draws.
 */
internal object ComposableSingletonsMapScreens {
  @JvmField
  internal var lambda_1: @Composable () -> Unit = ComposableSingletonsMapScreens1

  @JvmField
  internal var lambda_2: @Composable () -> Unit = ComposableSingletonsMapScreens12

  @JvmField
  internal var lambda_3: @Composable () -> Unit = ComposableSingletonsMapScreens23

  @JvmField
  internal var lambda_4: @Composable () -> Unit = ComposableSingletonsMapScreens28

  @JvmField
  internal var lambda_5: @Composable () -> Unit = ComposableSingletonsMapScreens29

  @JvmField
  internal var lambda_6: @Composable () -> Unit = ComposableSingletonsMapScreens30

  @JvmField
  internal var lambda_7: @Composable () -> Unit = ComposableSingletonsMapScreens31

  @JvmField
  internal var lambda_8: @Composable () -> Unit = ComposableSingletonsMapScreens32

  @JvmField
  internal var lambda_9: @Composable () -> Unit = ComposableSingletonsMapScreens33

  @JvmField
  internal var lambda_10: @Composable () -> Unit = ComposableSingletonsMapScreens2

  @JvmField
  internal var lambda_11: @Composable () -> Unit = ComposableSingletonsMapScreens3

  @JvmField
  internal var lambda_12: @Composable () -> Unit = ComposableSingletonsMapScreens4

  @JvmField
  internal var lambda_13: @Composable () -> Unit = ComposableSingletonsMapScreens5

  @JvmField
  internal var lambda_14: @Composable () -> Unit = ComposableSingletonsMapScreens6

  @JvmField
  internal var lambda_15: @Composable () -> Unit = ComposableSingletonsMapScreens7

  @JvmField
  internal var lambda_16: @Composable () -> Unit = ComposableSingletonsMapScreens8

  @JvmField
  internal var lambda_17: @Composable () -> Unit = ComposableSingletonsMapScreens9

  @JvmField
  internal var lambda_18: @Composable () -> Unit = ComposableSingletonsMapScreens10

  @JvmField
  internal var lambda_19: @Composable () -> Unit = ComposableSingletonsMapScreens11

  @JvmField
  internal var lambda_20: @Composable () -> Unit = ComposableSingletonsMapScreens13

  @JvmField
  internal var lambda_21: @Composable () -> Unit = ComposableSingletonsMapScreens14

  @JvmField
  internal var lambda_22: @Composable () -> Unit = ComposableSingletonsMapScreens15

  @JvmField
  internal var lambda_23: @Composable () -> Unit = ComposableSingletonsMapScreens16

  @JvmField
  internal var lambda_24: @Composable () -> Unit = ComposableSingletonsMapScreens17

  @JvmField
  internal var lambda_25: @Composable () -> Unit = ComposableSingletonsMapScreens18

  /**
   * This is the only entry that takes an argument, so callers must pass PaddingValues, unlike
   * every other entry.
   */
  @JvmField
  internal var lambda_26: @Composable (PaddingValues) -> Unit = ComposableSingletonsMapScreens19

  @JvmField
  internal var lambda_27: @Composable () -> Unit = ComposableSingletonsMapScreens20

  @JvmField
  internal var lambda_28: @Composable () -> Unit = ComposableSingletonsMapScreens21

  @JvmField
  internal var lambda_29: @Composable () -> Unit = ComposableSingletonsMapScreens22

  @JvmField
  internal var lambda_30: @Composable () -> Unit = ComposableSingletonsMapScreens24

  @JvmField
  internal var lambda_31: @Composable () -> Unit = ComposableSingletonsMapScreens25

  @JvmField
  internal var lambda_32: @Composable () -> Unit = ComposableSingletonsMapScreens26

  @JvmField
  internal var lambda_33: @Composable () -> Unit = ComposableSingletonsMapScreens27
}
