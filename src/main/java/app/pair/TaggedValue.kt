package app.pair

// Isang value na may kasamang tag
class TaggedValue(
    val tag: String,
    val value: String?,
)
