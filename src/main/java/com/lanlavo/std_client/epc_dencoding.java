package com.lanlavo.std_client;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility tool to convert GTIN-12 and GTIN-14 to SGTIN-96 weird RFID values and visa-Versa.
 * <p>
 * Please keep in mind that this only converts GTIN/EPC 96 bit data and is not a complete EPC tag class
 * dencoder.
 */
public class epc_dencoding {

    public String decode_tag_to_upc(String tag,String field_to_extract){
        Map<String,String> results = new HashMap<String, String>();
        try {
            switch ("SGTIN96".toUpperCase()){
                case "SGTIN96":
                    sgtin96 epc = new sgtin96();
                    results = epc.decode(tag);
                    return results.get(field_to_extract.toUpperCase());
                default:
                    return  "!Unknown Encoding Value";
            }
        }catch(Exception ex){
            return "!" + ex.getMessage();
        }
    }


    public class sgtin96 {

        private final Integer BIN = 2;
        private final Integer HEX = 16;

        private final String sgtin96_bin_header = "00110000";
        // sgtin 96 definition
        private final Integer sgtin96_filter_value_bits = 3;
        private final Integer sgtin96_partition_value_bits = sgtin96_filter_value_bits;
        private final Integer sgtin96_serial_number_bits = 38;
        private final Integer sgtin96_length_bits = 96;
        private final Integer sgtin96_length_hex = sgtin96_length_bits / 4;

        private Map<Integer, int[]> sgtin96_company_prefix_len_partitions = new HashMap<Integer, int[]>();

        public sgtin96() {
            // find the partitions by prefix
            sgtin96_company_prefix_len_partitions.put(12, new int[]{0, 40, 4, 1});
            sgtin96_company_prefix_len_partitions.put(11, new int[]{1, 37, 7, 2});
            sgtin96_company_prefix_len_partitions.put(10, new int[]{2, 34, 10, 3});
            sgtin96_company_prefix_len_partitions.put(9, new int[]{3, 30, 14, 4});
            sgtin96_company_prefix_len_partitions.put(8, new int[]{4, 27, 17, 5});
            sgtin96_company_prefix_len_partitions.put(7, new int[]{5, 24, 20, 6});
            sgtin96_company_prefix_len_partitions.put(6, new int[]{6, 20, 24, 7});
        }

        /**
         * Get the GTIN mappings to bit lengths
         * @param prefixLength The length of the company prefix in digits
         * @return An array with the digit/partition to bit length mappings for GTIN encoding
         */
        private int[] getPartitionsByCompanyPrefixLengthInDigits(int prefixLength) {
            return sgtin96_company_prefix_len_partitions.get(prefixLength);
        }

        /**
         * Get the GTIN mappings to bit lengths
         * @param partitionValue The GTIN partition value 0-6 (determines company bit length)
         * @return An array with the digit/partition to bit length mappings for GTIN encoding
         */
        private int[] getPartitionsByPartitionValue(int partitionValue) {
            for (Map.Entry<Integer, int[]> entry : sgtin96_company_prefix_len_partitions.entrySet()) {
                if (entry.getValue()[0] == partitionValue) {
                    // turn into key val and shear key as value as well (on a copy, the table is shared)
                    int[] vals = entry.getValue().clone();
                    vals[0] = entry.getKey();

                    return vals;
                }
            }
            throw new IllegalArgumentException("invalid partition value");
        }

        /**
         * Convert a long value to a binary string
         * @param input The long value
         * @param minBits the minimum bit length (if less than outputs zeros as padding)
         * @return A binary long value in string form
         */
        private String longToBinaryWithFill(Long input, int minBits) {
            String binaryString = Long.toBinaryString(input);
            return zeroFill(binaryString, minBits);
        }

        /**
         * Pad zero bits to the front of a string
         * @param str The binary string to pad
         * @param minBits The minimum string length
         * @return The prefixed binary string
         */
        private String zeroFill(String str, int minBits) {
            int leftBitCount = minBits - str.length();
            String bitString;
            if(leftBitCount > 0) {
                char[] array = new char[leftBitCount];
                bitString = (new String(array)).replace("\u0000", "0");
            } else {
                bitString = "";
            }

            return bitString + str;
        }

        /**
         * Convert a binary value to a hex string
         * @param input Binary input
         * @return hex value represented as a string
         */
        private String binaryToHex(String input) {
            return (new BigInteger(input, BIN)).toString(HEX);
        }

        /**
         * Convert a hex value to a binary string
         * @param input hex input
         * @return binary value represented as a string
         */
        private String hexToBinary(String input) {
            return (new BigInteger(input, HEX)).toString(BIN);
        }

        /**
         * Convert a binary string to a long value
         * @param input binary string input
         * @return binary value represented as a long value
         */
        private Long binaryToLong(String input) {
            return Long.parseLong(input, BIN);
        }

        /**
         * Convert a binary string to an integer value
         * @param input binary string
         * @return binary value represented as an integer
         */
        private Integer binaryToInt(String input) {
            return Integer.parseInt(input, BIN);
        }

        /**
         * Encode a UPC as a SGTIN-96
         * @param upc UPC value (12-digits)
         * @param serialNumber The unique serial number
         * @return The SGTIN-96 encoded hex value with left zero padding (so string is 24-digits)
         */
        public String encodeUPC(String upc, Long serialNumber) {
            if(upc.length() != 12)
                throw new IllegalArgumentException("UPC must be 12 digits long");

            upc = zeroFill(upc, 14);

            return encode(upc, 6, serialNumber, 0);
        }

        /**
         * Encode a GTIN as a SGTIN-96
         * @param gtin GTIN value (14 digits)
         * @param companyPrefixLengthInDigits The number of digits to use for serializing the company prefix
         * @param serialNumber The unique serial number
         * @param filterValue The EPC encoding filter (0-7)
         * @return The SGTIN-96 encoded hex value with left zero padding (so string is 24 digits)
         */
        public String encode(String gtin, Integer companyPrefixLengthInDigits, Long serialNumber, Integer filterValue) {

            if(serialNumber.toString().length() > 1 && serialNumber.toString().charAt(0) == '0')
                throw new IllegalArgumentException("serial number may not begin with 0");

            Integer partitionValue;
            Integer partitionsCompanyPrefix;
            Integer partitionItemReference;

            int[] partitions = getPartitionsByCompanyPrefixLengthInDigits(companyPrefixLengthInDigits);
            if(partitions == null)
                throw new IllegalArgumentException("company prefix length must be <=12 and >= 6");

            partitionValue = partitions[0];
            partitionsCompanyPrefix = partitions[1];
            partitionItemReference = partitions[2];

            String bin;
            Long companyPrefix;
            Long itemReference;
            String hex;

            if (gtin.length() != 14) {
                throw new IllegalArgumentException("GTIN must be 14 digits long");
            }

            // company prefix follows the leading indicator digit
            companyPrefix = Long.valueOf(gtin.substring(1, companyPrefixLengthInDigits + 1));

            // indicator needs to be added to end of item reference as MSB
            itemReference = Long.valueOf(gtin.charAt(0) + gtin.substring(companyPrefixLengthInDigits + 1, 13));

            bin = sgtin96_bin_header;
            bin += longToBinaryWithFill((long)filterValue, sgtin96_filter_value_bits);
            bin += longToBinaryWithFill((long)partitionValue, sgtin96_partition_value_bits);
            bin += longToBinaryWithFill(companyPrefix, partitionsCompanyPrefix);
            bin += longToBinaryWithFill(itemReference, partitionItemReference);
            bin += longToBinaryWithFill(serialNumber, sgtin96_serial_number_bits);

            hex = binaryToHex(bin);

            // should already be length 24,but if not zero fill
            hex = zeroFill(hex, sgtin96_length_hex);

            return hex;
        }

        /**
         * Decode a SGTIN input value
         * @param hex The EPC as a hex string
         * @return A map with the parsed epc values {FILTER_VALUE, ITEM_REFERENCE, SERIAL_NUMBER, GTIN14, GTIN12}
         */
        public Map<String, String> decode(String hex) {
            if(hex.length() != sgtin96_length_hex) {
                throw new IllegalArgumentException("EPC must be 24 characters long");
            }

            String bin;
            bin = hexToBinary(hex);
            bin = zeroFill(bin, sgtin96_length_bits);

            String epcHeader;
            Integer filterValue;
            Integer partitionValue;
            epcHeader = bin.substring(0, 8);

            if(!epcHeader.equals(sgtin96_bin_header)) {
                throw new IllegalArgumentException("EPC header does not correlate to SGTIN-96");
            } else {
                filterValue = binaryToInt(bin.substring(8, 11));
                partitionValue = binaryToInt(bin.substring(11, 14));

                // check parsed partition value
                if(partitionValue > 6) {
                    throw new IllegalArgumentException("Partition value cannot be greater than 6");
                }

                // Get company prefix length based on partition binary value
                int[] partitions = getPartitionsByPartitionValue(partitionValue);
                Integer partitionsCompanyPrefix = partitions[1];
                Integer companyPrefixLength = partitions[0];
                Long companyPrefix;

                companyPrefix = binaryToLong(bin.substring(14, 14 + partitionsCompanyPrefix));
                if(companyPrefix >= Math.pow(10, companyPrefixLength))
                    throw new IllegalArgumentException("Company Prefix exceeded specified length");

                // Zero fill company prefix to it's appropriate number of digits
                String companyPrefixString = companyPrefix.toString();
                companyPrefixString = zeroFill(companyPrefixString, companyPrefixLength);

                Integer itemReferenceLength = 13 - companyPrefixLength;

                Integer itemReference;
                itemReference = binaryToInt(bin.substring(14 + partitionsCompanyPrefix, 58));
                if(itemReference >= Math.pow(10, itemReferenceLength))
                    throw new IllegalArgumentException("Item Reference and Indicator exceeded specified length");

                // Zero fill item reference to it's appropriate number of digits
                String itemReferenceString = itemReference.toString();
                itemReferenceString = zeroFill(itemReferenceString, itemReferenceLength);

                // Initially place the first digit on the item reference and add it with the company prefix
                String gtin = itemReferenceString.substring(0, 1) +
                        companyPrefixString + itemReferenceString.substring(1);

                int evensum = 0;
                Integer value;
                int oddsum = 0;


                int i;
                for(i = 0; i < gtin.length(); ++i) {
                    value = Integer.parseInt(gtin.substring(i, i + 1));
                    if(i % 2 == 0) {
                        evensum += value;
                    } else {
                        oddsum += value;
                    }
                }

                // Apply check digit to GTIN (GTIN-14)
                Integer total = evensum * 3 + oddsum;
                long mod10 = (10 - (total % 10)) % 10;

                gtin += String.valueOf(mod10);

                // Generate UPC too, remove first item prefix digit
                String upc = itemReferenceString.substring(1);
                upc = companyPrefixString.substring(1) + upc;

                oddsum = 0;
                evensum = 0;

                for(i = 0; i < upc.length(); ++i) {
                    value = Integer.parseInt(upc.substring(i, i + 1));
                    if(i % 2 == 0) {
                        evensum += value;
                    } else {
                        oddsum += value;
                    }
                }

                // Apply check digit to GTIN (UPC)
                total = evensum * 3 + oddsum;
                mod10 = (10 - (total % 10)) % 10;
                upc += String.valueOf(mod10);

                // decode serial number
                Long serialNumber = binaryToLong(bin.substring(58));

                // return properties
                Map<String, String> properties = new HashMap<String, String>();
                properties.put("FILTER_VALUE", filterValue.toString());
                properties.put("ITEM_REFERENCE", itemReference.toString());
                properties.put("SERIAL_NUMBER", serialNumber.toString());
                properties.put("GTIN14", gtin);
                properties.put("GTIN12", upc);

                return properties;
            }
        }
    }
}
