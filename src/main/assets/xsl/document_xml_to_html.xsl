<?xml version="1.0" encoding="utf-8"?>
<!-- One document (Document with DocumentItem) as an HTML page: a table of its header, then a table of its items -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="html" encoding="utf-8"/>
<xsl:template match="/">
<xsl:for-each select="//Document">
<html>
<head>
<title><xsl:text>Proforma invoice </xsl:text><xsl:value-of select="DocumentNumber"/></title>
</head>
<body>
<h1><xsl:text>Proforma invoice </xsl:text><xsl:value-of select="DocumentNumber"/></h1>
<table border="1" cellpadding="4" cellspacing="0">
<xsl:call-template name="row"><xsl:with-param name="label" select="'Document date'"/><xsl:with-param name="v" select="DocumentDate"/></xsl:call-template>
<xsl:call-template name="row"><xsl:with-param name="label" select="'Delivery date'"/><xsl:with-param name="v" select="DeliveryDate"/></xsl:call-template>
<xsl:call-template name="row"><xsl:with-param name="label" select="'Payment date'"/><xsl:with-param name="v" select="PaymentDate"/></xsl:call-template>
<xsl:call-template name="row"><xsl:with-param name="label" select="'Payment type'"/><xsl:with-param name="v" select="PaymentType"/></xsl:call-template>
<xsl:call-template name="row"><xsl:with-param name="label" select="'Customer'"/><xsl:with-param name="v" select="CustomerName"/></xsl:call-template>
<xsl:call-template name="row"><xsl:with-param name="label" select="'VAT id'"/><xsl:with-param name="v" select="CustomerVATId"/></xsl:call-template>
<xsl:call-template name="row"><xsl:with-param name="label" select="'Address'"/><xsl:with-param name="v" select="concat(CustomerStreet, ' ', CustomerZIPCode, ' ', CustomerCity)"/></xsl:call-template>
<xsl:call-template name="row"><xsl:with-param name="label" select="'Phone'"/><xsl:with-param name="v" select="concat(CustomerPhone, ' ', CustomerMobile)"/></xsl:call-template>
<xsl:call-template name="row"><xsl:with-param name="label" select="'E-mail'"/><xsl:with-param name="v" select="CustomerEmail"/></xsl:call-template>
<xsl:call-template name="row"><xsl:with-param name="label" select="'Notes'"/><xsl:with-param name="v" select="Notes"/></xsl:call-template>
<xsl:call-template name="row"><xsl:with-param name="label" select="'Delivery notes'"/><xsl:with-param name="v" select="DeliveryNotes"/></xsl:call-template>
<xsl:call-template name="row"><xsl:with-param name="label" select="'Total to pay'"/><xsl:with-param name="v" select="concat(TotalToPay, ' ', Currency)"/></xsl:call-template>
<xsl:call-template name="row"><xsl:with-param name="label" select="'Already paid'"/><xsl:with-param name="v" select="AlreadyPaid"/></xsl:call-template>
<xsl:call-template name="row"><xsl:with-param name="label" select="'Issued by'"/><xsl:with-param name="v" select="UserLogin"/></xsl:call-template>
</table>
<h2>Items</h2>
<table border="1" cellpadding="4" cellspacing="0">
<tr><th>No.</th><th>Code</th><th>Name</th><th>Quantity</th><th>Unit</th><th>Net price</th><th>Gross price</th><th>Discount</th><th>Net price after discount</th><th>Gross price after discount</th><th>VAT rate</th></tr>
<xsl:for-each select="DocumentItem">
<tr>
<td align="right"><xsl:value-of select="position()"/></td>
<td><xsl:value-of select="ItemCode"/></td>
<td><xsl:value-of select="ItemName"/></td>
<td align="right"><xsl:value-of select="Quantity"/></td>
<td><xsl:value-of select="ItemUnit"/></td>
<td align="right"><xsl:value-of select="NetPrice"/></td>
<td align="right"><xsl:value-of select="GrossPrice"/></td>
<td align="right"><xsl:value-of select="Discount"/></td>
<td align="right"><xsl:value-of select="NetPriceAfterDiscount"/></td>
<td align="right"><xsl:value-of select="GrossPriceAfterDiscount"/></td>
<td align="right"><xsl:value-of select="TaxRate"/></td>
</tr>
</xsl:for-each>
</table>
</body>
</html>
</xsl:for-each>
</xsl:template>
<!-- One header row: label and value -->
<xsl:template name="row">
<xsl:param name="label"/>
<xsl:param name="v"/>
<tr><th align="left"><xsl:value-of select="$label"/></th><td><xsl:value-of select="$v"/></td></tr>
</xsl:template>
</xsl:stylesheet>
