package decorator

import android.content.Context
import android.content.ContextWrapper

/**
 * Wraps a Context for the classes that are handed one, such as ReviewViewModel.
 */
class ContextDecorator(base: Context) : ContextWrapper(base)
