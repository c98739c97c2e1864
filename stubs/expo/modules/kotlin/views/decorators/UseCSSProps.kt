// Stand-in for Expo modules core's UseCSSProps. The CSS style props it adds are drawn by the
// React Native renderer, which does not run here, so the stand-in adds none.
@file:Suppress("FunctionName")

package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.views.ViewDefinitionBuilder

fun ViewDefinitionBuilder<*>.UseCSSProps() {}
