<?xml version="1.0" encoding="utf-8"?>
<!-- Customers export (Customers/Customer) as CSV: a header line, then one line per Customer; fields separated by ';' -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
<xsl:output method="text" encoding="utf-8"/>
<xsl:variable name="names" select="'CustomerId CustomerName CustomerStreet CustomerZIPCode CustomerCity CustomerVATId CustomerCode CustomerPhone CustomerMobile CustomerEmail CustomerDescription CustomerDiscount CustomerInfo TotalOutstandingAmount UnpaidInvoiceNumbers '"/>
<xsl:template match="/">
<xsl:call-template name="cols"><xsl:with-param name="names" select="$names"/><xsl:with-param name="header" select="true()"/></xsl:call-template>
<xsl:text>&#10;</xsl:text>
<xsl:for-each select="/Customers/Customer">
<xsl:call-template name="cols"><xsl:with-param name="names" select="$names"/><xsl:with-param name="rec" select="."/></xsl:call-template>
<xsl:text>&#10;</xsl:text>
</xsl:for-each>
</xsl:template>
<!-- Writes the fields named in $names (space-separated, ending with a space) of $rec, ';' between them; with $header, the names themselves -->
<xsl:template name="cols">
<xsl:param name="names"/>
<xsl:param name="rec" select="/.."/>
<xsl:param name="header" select="false()"/>
<xsl:if test="$names != ''">
<xsl:variable name="n" select="substring-before($names, ' ')"/>
<xsl:choose>
<xsl:when test="$header"><xsl:value-of select="$n"/></xsl:when>
<xsl:otherwise><xsl:call-template name="field"><xsl:with-param name="v" select="string($rec/*[name() = $n])"/></xsl:call-template></xsl:otherwise>
</xsl:choose>
<xsl:if test="substring-after($names, ' ') != ''"><xsl:text>;</xsl:text></xsl:if>
<xsl:call-template name="cols">
<xsl:with-param name="names" select="substring-after($names, ' ')"/>
<xsl:with-param name="rec" select="$rec"/>
<xsl:with-param name="header" select="$header"/>
</xsl:call-template>
</xsl:if>
</xsl:template>
<!-- One CSV field: quoted, with inner quotes doubled, when it holds the separator or a quote -->
<xsl:template name="field">
<xsl:param name="v"/>
<xsl:choose>
<xsl:when test="contains($v, ';') or contains($v, '&quot;')"><xsl:text>"</xsl:text><xsl:call-template name="replace"><xsl:with-param name="s" select="$v"/><xsl:with-param name="from" select="'&quot;'"/><xsl:with-param name="to" select="'&quot;&quot;'"/></xsl:call-template><xsl:text>"</xsl:text></xsl:when>
<xsl:otherwise><xsl:value-of select="$v"/></xsl:otherwise>
</xsl:choose>
</xsl:template>
<!-- Replaces every $from in $s by $to -->
<xsl:template name="replace">
<xsl:param name="s"/>
<xsl:param name="from"/>
<xsl:param name="to"/>
<xsl:choose>
<xsl:when test="contains($s, $from)"><xsl:value-of select="substring-before($s, $from)"/><xsl:value-of select="$to"/><xsl:call-template name="replace"><xsl:with-param name="s" select="substring-after($s, $from)"/><xsl:with-param name="from" select="$from"/><xsl:with-param name="to" select="$to"/></xsl:call-template></xsl:when>
<xsl:otherwise><xsl:value-of select="$s"/></xsl:otherwise>
</xsl:choose>
</xsl:template>
</xsl:stylesheet>
