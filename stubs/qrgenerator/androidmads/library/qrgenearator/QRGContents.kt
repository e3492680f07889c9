// Stand-in for androidmads.library.qrgenearator.QRGContents (QRGenerator), written from this
// app's callers: only the plain-text content type.
package androidmads.library.qrgenearator

object QRGContents {
    object Type {
        const val TEXT = "TEXT_TYPE"
    }
}
