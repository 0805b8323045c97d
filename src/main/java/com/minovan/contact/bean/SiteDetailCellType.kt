/*
 * Cell kinds: a header, rows and a footer per section, plus a shared empty footer.
 */
package com.minovan.contact.bean

enum class SiteDetailCellType {
    Header,
    HeaderPart,
    CellPart,
    FooterPart,
    HeaderOutput,
    CellOutput,
    FooterOutput,
    HeaderAcDevice,
    CellAcDevice,
    FooterAcDevice,
    FooterEmpty
}
